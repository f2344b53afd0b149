/*
 * Backs a ListView of Bluetooth devices, using the address as the key: callers add, update or
 * remove DeviceItem entries by object or by address, and each change calls notifyDataSetChanged so
 * the rows rebind. getView shows a connected device as a checked name with a status label, a
 * connecting one as unchecked with a label, and any other state with no label.
 */
package com.valnera.app.bombay.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.valnera.app.bombay.R;

import java.util.ArrayList;

public class DeviceItemAdapter extends BaseAdapter {
  class DeviceView {
    CheckedTextView ctv_name;
    TextView tv_code;
    TextView tv_state;

    public DeviceView(View view) {
      ctv_name = view.findViewById(R.id.ctv_name);
      tv_state = view.findViewById(R.id.tv_state);
      tv_code = view.findViewById(R.id.tv_code);
    }
  }

  private ArrayList<DeviceItem> mLst;

  public DeviceItemAdapter() {
    mLst = new ArrayList<DeviceItem>();
  }

  /**
   * Ignores an item whose address is already listed, even if its state differs; update is the way
   * to change an existing entry.
   */
  public void addItem(final DeviceItem item) {
    // check duplicate.
    for (DeviceItem i : mLst) {
      if (i.mAddress.equals(item.mAddress)) {
        return;
      }
    }
    mLst.add(item);
    this.notifyDataSetChanged();
  }

  /**
   * DeviceItem does not override equals, so this only finds the same instance; removing by address
   * needs delItem(String).
   */
  public void delItem(final DeviceItem item) {
    if (mLst.contains(item)) {
      mLst.remove(item);
      this.notifyDataSetChanged();
    }
  }

  /**
   * Copies only mState onto an entry with the same address and leaves its name and code as they
   * were; an unknown address is appended instead.
   */
  public void update(final DeviceItem item) {
    for (DeviceItem i : mLst) {
      if (i.mAddress.equals(item.mAddress)) {
        i.mState = item.mState;
        this.notifyDataSetChanged();
        return;
      }
    }
    mLst.add(item);
    this.notifyDataSetChanged();
  }

  /**
   * Unlike update(DeviceItem), an unknown address is ignored rather than added.
   */
  public void update(final String address,
                     final int state) {
    for (DeviceItem item : mLst) {
      if (item.mAddress.equals(address)) {
        item.mState = state;
        this.notifyDataSetChanged();
        break;
      }
    }
  }

  public DeviceItem getItem(final String address) {
    for (DeviceItem item : mLst) {
      if (item.mAddress.equals(address)) {
        return item;
      }
    }
    return null;
  }

  /**
   * The break right after remove stops the for-each before its iterator runs over the changed
   * list.
   */
  public void delItem(final String address) {
    for (DeviceItem item : mLst) {
      if (item.mAddress.equals(address)) {
        mLst.remove(item);
        this.notifyDataSetChanged();
        break;
      }
    }
  }

  public void clear() {
    mLst.clear();
    this.notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return mLst.size();
  }

  @Override
  public Object getItem(int position) {
    return mLst.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    DeviceView deviceView = null;
    // The holder is stored in the tag so that a recycled row skips findViewById.
    if (convertView == null) {
      convertView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_device, null);
      deviceView = new DeviceView(convertView);

      // set tag.
      convertView.setTag(deviceView);
    } else {
      deviceView = (DeviceView) convertView.getTag();
    }

    DeviceItem deviceItem = mLst.get(position);
    deviceView.ctv_name.setText(deviceItem.mName);
    deviceView.tv_code.setText(deviceItem.mCode);
    if (deviceItem.mState == DeviceItem.Connected) {
      deviceView.ctv_name.setChecked(true);
      deviceView.tv_state.setText(R.string.device_connected);
      deviceView.tv_state.setVisibility(View.VISIBLE);
    } else if (deviceItem.mState == DeviceItem.Connecting) {
      deviceView.ctv_name.setChecked(false);
      deviceView.tv_state.setText(R.string.device_connecting);
      deviceView.tv_state.setVisibility(View.VISIBLE);
    } else {
      deviceView.ctv_name.setChecked(false);
      deviceView.tv_state.setVisibility(View.GONE);
    }

    return convertView;
  }
}
