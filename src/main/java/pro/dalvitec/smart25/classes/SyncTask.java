/*
 * Writes one batch of server data into the local tables on a background thread. The JSON object
 * maps table names to arrays. doInBackground walks a fixed list of keys and, for each key present
 * with a non-empty array, builds the matching updater from the context and that array and runs
 * update(). The order runs from spr_personal through the spr_ structure tables and the reg_
 * tables, with delete_task last. When the pass ends, onPostExecute on the main thread gives the
 * registered callback a flag derived from the row count passed to the constructor.
 */
package pro.dalvitec.smart25.classes;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pro.dalvitec.smart25.updaters.AdsFullUpdater;
import pro.dalvitec.smart25.updaters.AdsUpdater;
import pro.dalvitec.smart25.updaters.CeilingUpdater;
import pro.dalvitec.smart25.updaters.ConstructionUpdater;
import pro.dalvitec.smart25.updaters.ContractSectionFloorUpdater;
import pro.dalvitec.smart25.updaters.ContractSectionPersonalUpdater;
import pro.dalvitec.smart25.updaters.ContractUpdater;
import pro.dalvitec.smart25.updaters.ContractWorkFullUpdater;
import pro.dalvitec.smart25.updaters.ContractWorkTypeUpdater;
import pro.dalvitec.smart25.updaters.ContractWorkUpdater;
import pro.dalvitec.smart25.updaters.DefAktUpdater;
import pro.dalvitec.smart25.updaters.DeleteTaskUpdater;
import pro.dalvitec.smart25.updaters.FloorUpdater;
import pro.dalvitec.smart25.updaters.IndustryFullUpdater;
import pro.dalvitec.smart25.updaters.IndustryUpdater;
import pro.dalvitec.smart25.updaters.KorpusUpdater;
import pro.dalvitec.smart25.updaters.KvUpdater;
import pro.dalvitec.smart25.updaters.PersonalUpdater;
import pro.dalvitec.smart25.updaters.RoomUpdater;
import pro.dalvitec.smart25.updaters.SectionUpdater;
import pro.dalvitec.smart25.updaters.WorkTypeUpdater;

public class SyncTask extends AsyncTask<String, String, String> {
    /**
     * Read only in onPostExecute to compute the flag; doInBackground does not use it.
     */
    int rows;
    JSONObject data;
    Context mContext;
    /**
     * Null until registerSyncCallBack runs. onPostExecute calls it without checking, so a task
     * finished without a registered callback throws.
     */
    SyncCallback syncCallback;
    Globals g = Globals.getInstance();

    /**
     * Receives the flag computed in onPostExecute and is invoked on the main thread, as AsyncTask
     * delivers onPostExecute there.
     */
    public interface SyncCallback {
        void syncCallBackReturn(boolean flagLast);
    }

    /**
     * rowCount is stored as given; nothing here checks it against the sizes of the arrays in
     * jsonObject.
     */
    public SyncTask(Context context, JSONObject jsonObject, int rowCount) {
        mContext = context;
        data = jsonObject;
        rows = rowCount;
    }

    /**
     * Runs off the main thread. The string arguments are not used, and the result is always null.
     * isNull is true both for an absent key and for a JSON null, so either case skips that table,
     * as does an empty array.
     */
    @Override
    protected String doInBackground(String... strings) {
        try {
            // getJSONArray throws JSONException when the value under a key is not an array. The
            // single catch at the end then stops the whole pass, so every later table in this list
            // is left unapplied for this batch.
            if (!data.isNull("spr_personal")) {
                if (data.getJSONArray("spr_personal").length() > 0) {
                    PersonalUpdater personalUpdater = new PersonalUpdater(mContext, data.getJSONArray("spr_personal"), -1);
                    // A false result from any of the first seven updaters is only logged, and the
                    // next table still runs.
                    if (!personalUpdater.update()) {
                        Log.v(g.LOG_TAG(), "!!!");
                    }
                }
            }
            if (!data.isNull("spr_construction")) {
                if (data.getJSONArray("spr_construction").length() > 0) {
                    ConstructionUpdater constructionUpdater = new ConstructionUpdater(mContext, data.getJSONArray("spr_construction"), -1);
                    if (!constructionUpdater.update()) {
                        Log.v(g.LOG_TAG(), "!!!");
                    }
                }
            }
            if (!data.isNull("spr_korpus")) {
                if (data.getJSONArray("spr_korpus").length() > 0) {
                    KorpusUpdater korpusUpdater = new KorpusUpdater(mContext, data.getJSONArray("spr_korpus"), -1);
                    if (!korpusUpdater.update()) {
                        Log.v(g.LOG_TAG(), "!!!");
                    }
                }
            }
            if (!data.isNull("spr_work_type")) {
                if (data.getJSONArray("spr_work_type").length() > 0) {
                    WorkTypeUpdater workTypeUpdater = new WorkTypeUpdater(mContext, data.getJSONArray("spr_work_type"), -1);
                    if (!workTypeUpdater.update()) {
                        Log.v(g.LOG_TAG(), "!!!");
                    }
                }
            }
            if (!data.isNull("spr_contract")) {
                if (data.getJSONArray("spr_contract").length() > 0) {
                    ContractUpdater contractUpdater = new ContractUpdater(mContext, data.getJSONArray("spr_contract"), -1);
                    if (!contractUpdater.update()) {
                        Log.v(g.LOG_TAG(), "!!!");
                    }
                }
            }
            if (!data.isNull("spr_contract_work_type")) {
                if (data.getJSONArray("spr_contract_work_type").length() > 0) {
                    ContractWorkTypeUpdater contractWorkTypeUpdater = new ContractWorkTypeUpdater(mContext, data.getJSONArray("spr_contract_work_type"), -1);
                    if (!contractWorkTypeUpdater.update()) {
                        Log.v(g.LOG_TAG(), "!!!");
                    }
                }
            }
            if (!data.isNull("spr_contract_section_personal")) {
                if (data.getJSONArray("spr_contract_section_personal").length() > 0) {
                    ContractSectionPersonalUpdater contractSectionPersonalUpdater = new ContractSectionPersonalUpdater(mContext, data.getJSONArray("spr_contract_section_personal"), -1);
                    if (!contractSectionPersonalUpdater.update()) {
                        Log.v(g.LOG_TAG(), "!!!");
                    }
                }
            }
            // From spr_section on, the return value of update() is not read, and the pass
            // continues either way.
            if (!data.isNull("spr_section")) {
                if (data.getJSONArray("spr_section").length() > 0) {
                    SectionUpdater sectionUpdater = new SectionUpdater(mContext, data.getJSONArray("spr_section"), -1);
                    sectionUpdater.update();
                }
            }
            if (!data.isNull("spr_floor")) {
                if (data.getJSONArray("spr_floor").length() > 0) {
                    FloorUpdater floorUpdater = new FloorUpdater(mContext, data.getJSONArray("spr_floor"), -1);
                    floorUpdater.update();
                }
            }
            if (!data.isNull("spr_kv")) {
                if (data.getJSONArray("spr_kv").length() > 0) {
                    KvUpdater kvUpdater = new KvUpdater(mContext, data.getJSONArray("spr_kv"), -1);
                    kvUpdater.update();
                }
            }
            if (!data.isNull("spr_room")) {
                if (data.getJSONArray("spr_room").length() > 0) {
                    RoomUpdater roomUpdater = new RoomUpdater(mContext, data.getJSONArray("spr_room"), -1);
                    roomUpdater.update();
                }
            }
            if (!data.isNull("spr_ceiling")) {
                if (data.getJSONArray("spr_ceiling").length() > 0) {
                    CeilingUpdater ceilingUpdater = new CeilingUpdater(mContext, data.getJSONArray("spr_ceiling"), -1);
                    ceilingUpdater.update();
                }
            }
            if (!data.isNull("reg_contract_work")) {
                if (data.getJSONArray("reg_contract_work").length() > 0) {
                    ContractWorkUpdater contractWorkUpdater = new ContractWorkUpdater(mContext, data.getJSONArray("reg_contract_work"), -1);
                    contractWorkUpdater.update();
                }
            }
            if (!data.isNull("reg_contract_work_full")) {
                if (data.getJSONArray("reg_contract_work_full").length() > 0) {
                    ContractWorkFullUpdater contractWorkFullUpdater = new ContractWorkFullUpdater(mContext, data.getJSONArray("reg_contract_work_full"), -1);
                    contractWorkFullUpdater.update();
                }
            }
            if (!data.isNull("reg_industry")) {
                if (data.getJSONArray("reg_industry").length() > 0) {
                    IndustryUpdater industryUpdater = new IndustryUpdater(mContext, data.getJSONArray("reg_industry"), -1);
                    industryUpdater.update();
                }
            }
            if (!data.isNull("reg_industry_full")) {
                if (data.getJSONArray("reg_industry_full").length() > 0) {
                    IndustryFullUpdater industryFullUpdater = new IndustryFullUpdater(mContext, data.getJSONArray("reg_industry_full"), -1);
                    industryFullUpdater.update();
                }
            }
            if (!data.isNull("spr_contract_section_floor")) {
                if (data.getJSONArray("spr_contract_section_floor").length() > 0) {
                    ContractSectionFloorUpdater contractSectionFloorUpdater = new ContractSectionFloorUpdater(mContext, data.getJSONArray("spr_contract_section_floor"), -1);
                    contractSectionFloorUpdater.update();
                }
            }
            if (!data.isNull("def_akt")) {
                if (data.getJSONArray("def_akt").length() > 0) {
                    DefAktUpdater defAktUpdater = new DefAktUpdater(mContext, data.getJSONArray("def_akt"), -1);
                    defAktUpdater.update();
                }
            }
            if (!data.isNull("reg_mobile_ads")) {
                if (data.getJSONArray("reg_mobile_ads").length() > 0) {
                    AdsUpdater adsUpdater = new AdsUpdater(mContext, data.getJSONArray("reg_mobile_ads"), -1);
                    adsUpdater.update();
                }
            }
            if (!data.isNull("reg_mobile_ads_full")) {
                if (data.getJSONArray("reg_mobile_ads_full").length() > 0) {
                    AdsFullUpdater adsFullUpdater = new AdsFullUpdater(mContext, data.getJSONArray("reg_mobile_ads_full"), -1);
                    adsFullUpdater.update();
                }
            }
            // Processed last, after every other table of this batch has been applied.
            if (!data.isNull("delete_task")) {
                if (data.getJSONArray("delete_task").length() > 0) {
                    DeleteTaskUpdater deleteTaskUpdater = new DeleteTaskUpdater(mContext, data.getJSONArray("delete_task"), -1);
                    deleteTaskUpdater.update();
                }
            }

        } catch (JSONException e) {
            // Only JSONException is caught here. The method still returns null, and onPostExecute
            // still fires the callback.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs after doInBackground, including when the pass stopped early on a JSONException. For
     * example, 500 rows gives true and 501 gives false.
     */
    @Override
    protected void onPostExecute(String s) {
        syncCallback.syncCallBackReturn(rows <= 500); //Если пришло не больше 500 записей - полная синхронизация завершена
        super.onPostExecute(s);
    }

    /**
     * Must be called before execute, since onPostExecute uses the callback without a check; a
     * later call replaces the earlier callback.
     */
    public void registerSyncCallBack(SyncCallback callback) {
        syncCallback = callback;
    }
}
