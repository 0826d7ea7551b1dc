// Stand-in for the app's server (Smart25): module "reg_payout" (PayoutPmActivity).
package pro.dalvitec.smart25.stub;

import org.json.JSONObject;

/**
 * hold_pm (contract_id, sum, source_id, target_id): moves part of the source's unpaid hold in a contract the user
 * runs as prorab to the target: a typ 3 reg_zp row of -sum for the source and a typ 4 row of +sum for the target.
 */
public final class RegPayoutModule implements Module {

    @Override
    public JSONObject handle(Request req) throws Exception {
        if (!"hold_pm".equals(req.action)) {
            return StubServer.error("неизвестное действие: " + req.action);
        }
        Store store = req.store;
        long cid = req.paramLong("contract_id", 0);
        long sum = req.paramLong("sum", 0);
        long source = req.paramLong("source_id", 0);
        long target = req.paramLong("target_id", 0);
        if (!ContractPayModule.prorabContracts(store, req.userId()).contains(cid)) return StubServer.error("Нет доступа к договору");
        if (sum <= 0) return StubServer.error("Сумма должна быть больше нуля");
        if (target == 0 || target == source || store.find("spr_personal", target) == null) {
            return StubServer.error("Не выбран получатель");
        }
        long left = ZpModule.sum(store, cid, source, 2, 4, false) - ZpModule.sum(store, cid, source, 2, 4, true);
        if (sum > left) return StubServer.error("Сумма больше остатка удержаний (" + left + ")");
        store.insert(ZpModule.TABLE, new JSONObject().put("personal_id", source).put("contract_id", cid)
                .put("dt", Store.now()).put("cost", -sum).put("typ", 3).put("author_id", req.userId()));
        store.insert(ZpModule.TABLE, new JSONObject().put("personal_id", target).put("contract_id", cid)
                .put("dt", Store.now()).put("cost", sum).put("typ", 4).put("author_id", req.userId()));
        return new JSONObject();
    }
}
