/*
 * Binds a list of RDCAccount objects to rows, one account_listitem view per account, showing its
 * name, number and balance. Each row alternates between two backgrounds by position and gets a
 * fixed padding every time it is bound.
 */
package com.dralarex.rdc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dralarex.android.lfcuv2.R;

import java.util.ArrayList;

public class AccountListAdapter extends BaseAdapter {
	private ArrayList<RDCAccount> data;
	private Context context;
	
	public AccountListAdapter(Context context, ArrayList<RDCAccount> data) {
		this.context = context;
		this.data = data;		
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if(vi==null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated only when the list offers no recycled view; later calls rebind the same
			// view.
			vi = inflater.inflate(R.layout.account_listitem, null);
		}
		
		RDCAccount account = data.get(position);
		
		TextView title = (TextView)vi.findViewById(R.id.accountName);
		title.setText(account.getAccountName());
		
        TextView accountNumber = (TextView)vi.findViewById(R.id.accountNumber);
        accountNumber.setText("Account #" + account.getAccountNumber());
        
        TextView balance = (TextView)vi.findViewById(R.id.balance);
        balance.setText("Balance: $" + account.getBalance());
        
        // Even positions (0, 2, ...) get list_background and odd ones the alternate, giving
        // striped rows.
        if(position % 2 == 0)
        	vi.setBackgroundResource(R.drawable.list_background);
        else
			vi.setBackgroundResource(R.drawable.list_alternate_background);
        
        // getDimension returns pixels as a float and the cast drops the fraction, so 12.75 becomes
        // 12. Setting it after the background keeps padding that a background change can reset.
        int p = (int) context.getResources().getDimension(R.dimen.padding);
        vi.setPadding(p, p, p, p);
		
		return vi;
	}
}
