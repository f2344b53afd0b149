/*
 * Keeps an ordered list of permission requests for a list view, with at most one entry per
 * function id, and flattens their permission strings into one array for a request. addItem,
 * removePermission, clear and addPermissions call notifyDataSetChanged so the list redraws.
 * addPermissions batches its inserts through addItemNotChange and notifies once. Items share
 * R.string.function as their id until PermissionItem.setPermissionId finds a match, so unresolved
 * items collapse into the first one added.
 */
package com.valnera.permission;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnera.app.bombay.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*================================================================
 * 说明：选择的权限集合
 * ================================================================*/
public class PermissionAdapter extends BaseAdapter {

    /**
     * Insertion order is kept, and function ids are unique within the list.
     */
    private List<PermissionItem> mList = new ArrayList<>();

    /**
     * 添加一个权限申请
     * @param item
     */
    public void addItem(PermissionItem item){
        for (PermissionItem permissionItem : mList) {
            // Duplicates are judged by function id alone, so a later item with a different
            // permission set but the same id is dropped.
            if(item.getFunctionId()==permissionItem.getFunctionId()){
                return;
            }
        }
        mList.add(item);
        notifyDataSetChanged();
    }

    /**
     * 移除一个已经通过的权限
     * @param functionId
     */
    public void removePermission(int functionId) {
        Iterator<PermissionItem> iterator = mList.iterator();
        while(iterator.hasNext()){
            // Only the first entry with the id is removed, and the loop stops right after the
            // iterator removal.
            if(functionId == iterator.next().getFunctionId()){
                iterator.remove();
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * 判断集合是否包含此功能的权限
     * @param functionId
     * @return
     */
    public boolean containPermissions(int functionId) {
        for (PermissionItem permissionItem : mList) {
            if(permissionItem.getFunctionId() == functionId){
                return true;
            }
        }
        return false;
    }

    public void clear(){
        mList.clear();
        notifyDataSetChanged();
    }

    /**
     * 获取权限表数据
     * @return
     */
    public String[] getPermissions(){
        List<String> list = new ArrayList<>();
        for (PermissionItem item : mList) {
            String[] permissions = item.getPermissions();
            // Strings repeat if two items share a permission: items {A, B} and {B, C} give [A, B,
            // B, C].
            for (String permission : permissions) {
                list.add(permission);
            }
        }
        return list.toArray(new String[list.size()]);
    }


    public List<PermissionItem> getList() {
        // Returns the live backing list; changes made through it do not notify the view.
        return mList;
    }

    /**
     * 添加权限
     * @param list
     */
    public void addPermissions(ArrayList<PermissionItem> list) {
        // Null or empty input does nothing, not even a redraw.
        if(list!=null&& list.size()>0){
            for (PermissionItem p: list) {
                addItemNotChange(p);
            }
            notifyDataSetChanged();
        }
    }

    private void addItemNotChange(PermissionItem item){
        for (PermissionItem permissionItem : mList) {
            if(item.getFunctionId()==permissionItem.getFunctionId()){
                return;
            }
        }
        mList.add(item);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift after a removal.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PermissionView holder;
        if(convertView == null){
            // The holder is cached in the view tag so a recycled row skips the findViewById
            // lookup.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.permission_item,null);
            holder = new PermissionView(convertView);
            convertView.setTag(holder);
        }else{
            holder = (PermissionView) convertView.getTag();
        }

        PermissionItem item = mList.get(position);
        // The function id is a string resource id, so the int overload of setText shows that
        // resource's text rather than the number.
        holder.tv_function.setText(item.getFunctionId());
        return convertView;
    }


    /**
     * Holds the row's text view so recycled rows reuse the earlier lookup.
     */
    class PermissionView{

        public TextView tv_function;
        public PermissionView(View itemView) {
            this.tv_function =  itemView.findViewById(R.id.tv_function);
        }
    }
}
