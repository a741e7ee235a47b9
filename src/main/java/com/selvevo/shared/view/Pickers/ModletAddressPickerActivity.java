/*
 * Shows the commissioning flow's addresses as a full-page list and passes the tapped one back to
 * the CommissioningAdapter. chooseAddress stores the adapter in a static field before starting the
 * activity, and doOnCreate depends on that order. Each row shows an address's Name above its
 * AddressOne. A tap calls setSelectedAddress and closes the screen, while back leaves the
 * selection unchanged.
 */
package com.selvevo.shared.view.Pickers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.CommissioningAdapter;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model.MobileRegAddress;
import com.selvevo.shared.view.BaseActivity;

public class ModletAddressPickerActivity extends BaseActivity {

  // Local reference to commissioning adapter object used to call adapter methods from this activity
  private static CommissioningAdapter _commissioningAdapter;

  private CustomTextView _title;
  public ListView addressList;
  public MobileRegAddress[] modletAddresses;

  /**
   * The adapter is kept in a static field because the activity is started by an Intent that
   * carries no data; a later call replaces the earlier adapter.
   */
  public static void chooseAddress(Activity currentActivity, CommissioningAdapter commAdapter)
  {
    // Make the commissioningAdapter class accessible from this activity
    _commissioningAdapter = commAdapter;
    currentActivity.startActivity(new Intent(currentActivity, ModletAddressPickerActivity.class));
  }


  @Override
  protected void doOnCreate(Bundle savedInstanceState) {
    // Restored after the process died, the set-up is gone: the picker closes, with no result
    if (_commissioningAdapter == null) {
      finish();
      return;
    }
    setContentView(R.layout.full_page_list_view_layout);
    _title = findViewById(R.id.full_page_list_title);
    _title.setText(R.string.mod_address_picker);

    addressList = findViewById(R.id.full_page_list_view);

    // The array's order fixes the row positions, which the click handler relies on when it indexes
    // by position.
    modletAddresses = _commissioningAdapter.getAddresses();

    // Parallel arrays: index i holds the name and first line of the same address, so the row at
    // position 1 shows element 1's Name and AddressOne.
    String[] addressNameStrings = new String[modletAddresses.length];
    String[] addressOneStrings = new String[modletAddresses.length];
    for (int i=0; i < modletAddresses.length ; ++i){
      addressNameStrings[i] = modletAddresses[i].Name;
      addressOneStrings[i] = modletAddresses[i].AddressOne;
    }

    View back = findViewById(R.id.back);
    back.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Back goes through onBackPressed, which closes the screen without calling
        // setSelectedAddress.
        onBackPressed();
      }
    });

    class dataListAdapter extends BaseAdapter
    {
      public int getCount()
      {
        // The count follows the number of addresses, so an empty array gives an empty list.
        return addressNameStrings.length;
      }

      public Object getItem(int position)
      {
        return null;
      }

      public long getItemId(int position)
      {
        // The id equals the position and so matches the index into modletAddresses.
        return position;
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
        LayoutInflater inflater = getLayoutInflater();

        View row = inflater.inflate(R.layout.full_page_list_item_with_italic_subitem_layout, parent, false);

        CustomTextView text1 = row.findViewById(R.id.list_item_text1);
        CustomTextView text2 = row.findViewById(R.id.list_item_text2);

        text1.setText(addressNameStrings[position]);
        text2.setText(addressOneStrings[position]);

        // Set to grey if this is an even row
        if (position % 2 == 0) {
          // Even positions (0, 2, 4) are grey and odd positions are white, giving alternating
          // stripes.
          row.setBackgroundResource(R.color.newListGray);
        } else {
          row.setBackgroundResource(R.color.white);
        }
        return row;
      }
    }

    addressList.setAdapter(new dataListAdapter());

    // Define callback function for when the user selects an item from the list
    addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent,
                              View view, int position, long id) {
        // Using position to get the clicked address from modletAddresses
        MobileRegAddress itemValue = modletAddresses[position];
        // The element from the array is handed to the adapter, which is how the caller learns of
        // the choice.
        _commissioningAdapter.setSelectedAddress(itemValue);
        // Closing the screen returns to the activity that called chooseAddress.
        finish();
      }
    });

  }
}
