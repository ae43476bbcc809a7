/*
 * Routes a click to one of several handlers chosen by the integer kind, casting target to the type
 * that branch expects. Kind 0 refreshes the main screen, and kind 1 runs a chain of guard checks
 * before starting the server APK check on a new thread. Kinds 2 and 3 change a code's favorite
 * flag: kind 2 regroups the visible list, while kind 3 removes a row and syncs the main screen.
 * Kinds 4, 5 and any other value toggle a single selection in a list adapter, and the default
 * branch also pushes the selection to a listener's controller and, outside mode 0, to two linked
 * adapters.
 */
package app.action;

import android.view.View;

import com.example.jaitsign.MainActivity;
import com.example.jaitsign.MainApplication;
import com.example.jaitsign.data.Data;
import com.example.jaitsign.data.initSet.CodeName;
import com.example.jaitsign.ui.activity.LoginActivity;

import adapter.CodeListHolder;
import adapter.CodeSelectHolder;
import adapter.CodeSelectionHolder;
import adapter.DataSelectHolder;
import adapter.SelectedCodeHolder;
import adapter.SelectionHandler;
import adapter.SelectionListener;
import adapter.UserCodeHolder;
import app.connection.ApkDownloadTask;
import util.AppUtils;

public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 and 1 expect target to be a MainActivity and a
     * LoginActivity, 2 to 5 the ViewHolders of SelectedCodeHolder, UserCodeHolder,
     * DataSelectHolder and CodeSelectHolder, and any other value a CodeSelectionHolder.ViewHolder.
     */
    public final int kind;
    /**
     * It is cast on each click to the type that kind names, so a mismatch throws
     * ClassCastException at click time rather than at construction.
     */
    public final Object target;

    public ClickDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        Object obj = this.target;
        switch (this.kind) {
            case 0:
                MainActivity.refresh((MainActivity) obj);
                return;
            case 1:
                LoginActivity loginActivity = (LoginActivity) obj;
                if (loginActivity.downloading) {
                    AppUtils.showMessage(loginActivity, "서버 APK 확인이 이미 진행 중입니다.");
                    return;
                }
                if (!loginActivity.hasStoragePermissions()) {
                    AppUtils.showMessage(loginActivity, "설치 권한이 필요합니다.");
                    loginActivity.requestStoragePermissions();
                    return;
                }
                String serverIp = loginActivity.getServerIp();
                if (serverIp.equals("") || "192.168.0.0".equals(serverIp)) {
                    AppUtils.showMessage(loginActivity, "서버 IP를 입력해 주세요.");
                    return;
                }
                if (!MainApplication.isOnline()) {
                    AppUtils.showMessage(loginActivity, "네트워크 연결을 확인해 주세요.");
                    return;
                } else {
                    // The flag is set on this thread before the task starts, so a second tap sees
                    // it true and is turned away by the first check.
                    loginActivity.downloading = true;
                    loginActivity.setStatus(View.VISIBLE, "서버 APK 확인 중");
                    new Thread(new ApkDownloadTask(loginActivity, serverIp, 0)).start();
                    return;
                }
            case 2:
                // 즐겨찾기 상태를 뒤집고, 즐겨찾기 항목을 목록 맨 앞으로 모은다
                SelectedCodeHolder.ViewHolder viewHolder = (SelectedCodeHolder.ViewHolder) obj;
                int position = viewHolder.getAdapterPosition();
                SelectedCodeHolder selectedCodeHolder = viewHolder.owner;
                CodeName codeName = selectedCodeHolder.visibleCodes.get(position);
                codeName.setFavorite(!codeName.isFavorite());
                // For example, with allCodes [A, B, C] and favoriteCodes [C], tapping B marks it
                // favorite and appends it. The loop strips C and B, leaving [A], and the insert at
                // 0 gives [C, B, A]. The list is rebuilt from allCodes each time, so its earlier
                // order does not matter.
                selectedCodeHolder.visibleCodes.clear();
                selectedCodeHolder.visibleCodes.addAll(selectedCodeHolder.allCodes);
                if (codeName.isFavorite()) {
                    selectedCodeHolder.favoriteCodes.add(codeName);
                } else {
                    selectedCodeHolder.favoriteCodes.remove(codeName);
                }
                for (CodeName favoriteCode : selectedCodeHolder.favoriteCodes) {
                    selectedCodeHolder.visibleCodes.remove(favoriteCode);
                }
                selectedCodeHolder.visibleCodes.addAll(0, selectedCodeHolder.favoriteCodes);
                selectedCodeHolder.notifyDataSetChanged();
                return;
            case 3:
                // 즐겨찾기 목록에서 제거하고 메인 화면 목록의 같은 항목에도 반영한다
                UserCodeHolder.ViewHolder userViewHolder = (UserCodeHolder.ViewHolder) obj;
                int userPosition = userViewHolder.getAdapterPosition();
                // -1 is RecyclerView.NO_POSITION, returned when the row is no longer bound to a
                // position, so such taps do nothing.
                if (userPosition != -1) {
                    UserCodeHolder userCodeHolder = userViewHolder.owner;
                    CodeName removedCode = userCodeHolder.items.get(userPosition);
                    removedCode.setFavorite(false);
                    userCodeHolder.items.remove(userPosition);
                    userCodeHolder.notifyItemRemoved(userPosition);
                    // The main screen list is synced only when the activity is still reachable and
                    // its userHolder exists. Entries are found with indexOf, so equals decides the
                    // match, and a code absent from a list is skipped.
                    if (userCodeHolder.activityRef.get() != null) {
                        CodeListHolder codeListHolder = ((MainActivity) userCodeHolder.activityRef.get()).userHolder;
                        if (codeListHolder != null) {
                            // The flag was cleared above, so this reads false and the code string
                            // is removed from MainActivity.favoriteCodes.
                            if (removedCode.isFavorite()) {
                                MainActivity.favoriteCodes.add(removedCode.getCode());
                            } else {
                                MainActivity.favoriteCodes.remove(removedCode.getCode());
                            }
                            int allIndex = codeListHolder.allCodes.indexOf(removedCode);
                            if (allIndex >= 0) {
                                codeListHolder.allCodes.get(allIndex).setFavorite(removedCode.isFavorite());
                            }
                            int shownIndex = codeListHolder.shownCodes.indexOf(removedCode);
                            if (shownIndex >= 0) {
                                codeListHolder.shownCodes.get(shownIndex).setFavorite(removedCode.isFavorite());
                                codeListHolder.notifyItemChanged(shownIndex);
                            }
                            // refreshCount runs before the full redraw, which also repaints the
                            // row already signalled by notifyItemChanged.
                            codeListHolder.refreshCount();
                            codeListHolder.notifyDataSetChanged();
                        }
                    }
                }
                return;
            case 4:
                DataSelectHolder.ViewHolder dataViewHolder = (DataSelectHolder.ViewHolder) obj;
                DataSelectHolder dataSelectHolder = dataViewHolder.owner;
                // The old index is read before the selection changes and is -1 when nothing was
                // selected. Tapping the selected row again clears the selection to null. Both the
                // old row and the new row are passed to notifyItemChanged.
                int previousDataIndex = dataSelectHolder.items.indexOf(dataSelectHolder.selectedItem);
                int dataPosition = dataViewHolder.getAdapterPosition();
                Data data = dataSelectHolder.items.get(dataPosition);
                dataSelectHolder.selectedItem = !data.equals(dataSelectHolder.selectedItem) ? data : null;
                dataSelectHolder.notifyItemChanged(previousDataIndex);
                dataSelectHolder.notifyItemChanged(dataPosition);
                return;
            case 5:
                CodeSelectHolder.ViewHolder codeViewHolder = (CodeSelectHolder.ViewHolder) obj;
                CodeSelectHolder codeSelectHolder = codeViewHolder.owner;
                int previousCodeIndex = codeSelectHolder.codes.indexOf(codeSelectHolder.selected);
                int codePosition = codeViewHolder.getAdapterPosition();
                // This is the same toggle as the data list. With row 2 selected, tapping row 2
                // sets selected to null and notifies row 2 twice, while tapping row 5 selects it
                // and refreshes rows 2 and 5.
                CodeName clickedCode = codeSelectHolder.codes.get(codePosition);
                codeSelectHolder.selected = !clickedCode.equals(codeSelectHolder.selected) ? clickedCode : null;
                codeSelectHolder.notifyItemChanged(previousCodeIndex);
                codeSelectHolder.notifyItemChanged(codePosition);
                return;
            default:
                CodeSelectionHolder.ViewHolder selectionViewHolder = (CodeSelectionHolder.ViewHolder) obj;
                CodeSelectionHolder codeSelectionHolder = selectionViewHolder.owner;
                int previousSelection = codeSelectionHolder.codes.indexOf(codeSelectionHolder.selected);
                int selectionPosition = selectionViewHolder.getAdapterPosition();
                CodeName tappedCode = codeSelectionHolder.codes.get(selectionPosition);
                if (tappedCode.equals(codeSelectionHolder.selected)) {
                    codeSelectionHolder.selected = null;
                } else {
                    codeSelectionHolder.selected = tappedCode;
                }
                // When present, the listener must be a SelectionHandler, and its controller
                // receives the new selection, including null after a deselect.
                SelectionListener selectionListener = codeSelectionHolder.listener;
                if (selectionListener != null) {
                    ((SelectionHandler) selectionListener).controller.selectedCode = codeSelectionHolder.selected;
                }
                codeSelectionHolder.notifyItemChanged(previousSelection);
                codeSelectionHolder.notifyItemChanged(selectionPosition);
                // When mode is 0, the selection, the listener update and the row refreshes above
                // are all there is. The linked holders below are updated only in other modes.
                if (codeSelectionHolder.activity.mode == 0) {
                    return;
                }
                // Outside mode 0, the user list mirrors the same selection and the selected-code
                // list drops its pending value, and both are redrawn in full.
                UserCodeHolder linkedUserHolder = codeSelectionHolder.userCodeHolder;
                linkedUserHolder.selected = codeSelectionHolder.selected;
                linkedUserHolder.notifyDataSetChanged();
                codeSelectionHolder.selectedCodeHolder.pending = null;
                codeSelectionHolder.selectedCodeHolder.notifyDataSetChanged();
                return;
        }
    }
}
