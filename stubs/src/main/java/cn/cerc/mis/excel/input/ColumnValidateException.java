// Replacement of the cn.cerc web framework's class of the same name: a cell of an imported Excel
// sheet that does not fit its template; row is the sheet's row number (from 1), col its column (from 0).
package cn.cerc.mis.excel.input;

public class ColumnValidateException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final int col;

    public ColumnValidateException(String message, int row, int col) {
        super(message);
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }
}
