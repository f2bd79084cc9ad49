/*
 * Stand-in for the host platform's condition of a conversion rule, as kept in JSON: its
 * readable text.
 */
package kd.bos.entity.botp;

public class CRCondition {

    private String exprTran = "";

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
