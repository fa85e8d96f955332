package in.melroro.team_raghani.activities.transaction;

/**
 * One supplier line of an order post; toString is its JSON object.
 */
public class OrderPostGS {

    private String spCode, rty, qty;

    public OrderPostGS(String spCode, String rty, String qty) {
        this.spCode = spCode;
        this.rty = rty;
        this.qty = qty;
    }

    @Override
    public String toString() {
        // The rate goes out under the key RQty, e.g. {"SP_CODE":"S01","RQty":"2","Qty":"5"};
        // values are inserted as they are.
        return "{\"SP_CODE\":\"" + spCode + "\",\"RQty\":\"" + rty + "\",\"Qty\":\"" + qty + "\"}";
    }
}
