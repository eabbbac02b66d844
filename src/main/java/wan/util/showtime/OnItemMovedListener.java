package wan.util.showtime;

/**
 * 항목이 이동할 때 호출되는 listener
 * 
 * 
 */

public interface OnItemMovedListener {
	
	/* 항목 이동 이벤트에 따른 메소드 */
	public void moveItem(int oldPosition, int newPosition);

	
}
