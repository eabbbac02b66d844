package wan.util.showtime;

import android.view.View;
import android.widget.ListView;

/**
 * 보드 뷰 사용자 이벤트 리스너
 * 
 * 
 */
public interface OnItemActionListener {

    /**
	 * 클릭 이벤트
	 * 
	 * @param itemView
	 */
	public void onItemClick(View itemView);
	

    /**
     * 롱 클릭 이벤트
     *
     * @param itemView
     */
	public void onItemLongClick(View itemView);


    /**
     * 기타 사용자 이벤트
     * 키 이벤트와 같이 클릭, 롱클릭 이벤트 외에 필요한 이벤트 발동
     *
     * @param event
     * @param selected
     * @param popupList
     */
    public void onItemAction(int event, int selected, ListView popupList);

}
