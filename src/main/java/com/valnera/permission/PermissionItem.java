/*
 * Pairs a group of permission strings with a string-resource id naming the feature that needs
 * them, and can travel in an Intent or Bundle as a Parcelable. The id starts as R.string.function
 * and changes only when setPermissionId finds a matching entry in the permission XML resource.
 * Parceling writes the array and then the id, and the parcel constructor reads them back in that
 * same order.
 */
package com.valnera.permission;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Parcel;
import android.os.Parcelable;

import com.valnera.app.bombay.R;

import java.lang.reflect.Field;

public class PermissionItem implements Parcelable {

    /**
     * 申请的权限组
     */
    private String[] mPermissions;

    /**
     * 权限功能名称
     */
    private int mFunctionId;

    public PermissionItem(String[] permissions) {
        mPermissions = permissions;
        // Default label until setPermissionId resolves a specific one.
        mFunctionId = R.string.function;
    }


    public String[]  getPermissions() {
        return mPermissions;
    }

    public int getFunctionId() {
        return mFunctionId;
    }

    protected PermissionItem(Parcel in) {
        // Read order must match writeToParcel: the array first, then the id.
        mPermissions = in.createStringArray();
        mFunctionId = in.readInt();
    }

    public static final Creator<PermissionItem> CREATOR = new Creator<PermissionItem>() {
        @Override
        public PermissionItem createFromParcel(Parcel in) {
            return new PermissionItem(in);
        }

        @Override
        public PermissionItem[] newArray(int size) {
            return new PermissionItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(mPermissions);
        dest.writeInt(mFunctionId);
    }

    /**
     * 记录当前的权限
     * @param context
     */
    public void setPermissionId(Context context) {
        // 解析permission.xml文件
        XmlResourceParser xmlResourceParser = context.getResources().getXml(R.xml.permission);
        try {
            while (xmlResourceParser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                switch (xmlResourceParser.getEventType()) {
                    // 开始元素事件，比如<permission>
                    case XmlResourceParser.START_TAG:
                        // Attributes are read by index: attribute 0 is taken as an R.string field
                        // name and attribute 1 as the text searched for this item's permissions.
                        if (xmlResourceParser.getName().equals("permission")) {
                            String groupName = xmlResourceParser.getAttributeValue(1);
                            for (String permission : mPermissions) {
                                // This is a substring match, so any group text containing the
                                // permission counts, and the first matching tag in document order
                                // wins.
                                if(groupName.contains(permission)){
                                    Field field = R.string.class.getField(xmlResourceParser.getAttributeValue(0));
                                    // The field is static, so the argument to getInt is ignored
                                    // and the resource id is returned; an unknown field name
                                    // throws, which is logged and leaves the id unchanged.
                                    mFunctionId = field.getInt(field.getName());
                                    return;
                                }
                            }
                        }
                        break;
                }
                xmlResourceParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the early return after a match.
            xmlResourceParser.close();
        }
    }
}
