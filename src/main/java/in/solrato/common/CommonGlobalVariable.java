/*
 * Holds one eagerly created, process-wide instance with an end flag, true by default;
 * CommonGallery reads it to decide whether move events scroll.
 */
package in.solrato.common;

public class CommonGlobalVariable {
    private static CommonGlobalVariable instance = new CommonGlobalVariable();
	private boolean _end = true;
    private CommonGlobalVariable(){
    }
    public static CommonGlobalVariable getInstance(){
        return instance;
    }
	public boolean isEnd() {
		return _end;
	}
	public void setEnd(boolean end) {
		_end = end;
	}

}
