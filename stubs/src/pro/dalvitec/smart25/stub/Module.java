// Stand-in for the app's server (Smart25): the interface of one API module (header "module").
package pro.dalvitec.smart25.stub;

import org.json.JSONObject;

/**
 * One API module. StubServer adds {@code res:200} when the reply has no {@code res}, and echoes
 * {@code action} when the reply has none. An exception becomes {@code {res:400, error:<message>}}.
 * Calls are serialized on the Store, so a module may read and write it freely.
 */
public interface Module {
    JSONObject handle(Request req) throws Exception;
}
