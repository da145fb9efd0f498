/*
 * Lists credit packages to buy, one row each with credit count and price, followed by a final row
 * that shows card information instead. The constructor appends a marker Credits with credits set
 * to -1 to the list it receives, so the caller's list grows by one and getCount includes that row.
 * getView tells the two kinds of row apart only by that -1 value and switches which part of the
 * shared row layout is visible.
 */
package com.fenteno.androidapp.adapters.club;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrator.apiclient.model.Credits;
import com.jalrator.apiclient.model.User;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.utils.Utils;

import java.util.List;

public class ListCreditsAdapter extends BaseAdapter {

    private Context context;
    private List<Credits> creditList;
    private String creditCardNumber;

    private User user;

    public ListCreditsAdapter(Context context, List<Credits> logs, String creditCardNumber) {
        this.context = context;
        this.creditList = logs;
        this.creditCardNumber = creditCardNumber;
        Credits credits = new Credits();
        credits.setCredits(-1);
        credits.setPrice("XXXX");
        // Because this happens in the constructor, building two adapters on the same list adds two
        // marker rows.
        creditList.add(credits);
        user = ((AppApplication)context.getApplicationContext()).getMyUser();
    }

    @Override
    public int getCount() {
        return creditList.size();
    }

    @Override
    public Object getItem(int i) {
        // getItem and getItemId return null and 0 for every position, so row data is reachable
        // only through creditList.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_buy, null);
            Utils.overrideFonts(context, convertView.findViewById(R.id.parent));

            holder = new ViewHolder();

            holder.layoutBuy = (LinearLayout)convertView.findViewById(R.id.layoutBuy1);
            holder.cr = (TextView)convertView.findViewById(R.id.numCR);
            holder.pesos = (TextView)convertView.findViewById(R.id.numPesos);
            holder.textCreditCard = (TextView)convertView.findViewById(R.id.textCreditCard);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Credits credits;
        credits = new Credits();
        credits = creditList.get(position);

        // Real packages show the buy layout with a bold credit count and the price as text; the -1
        // marker hides that layout and shows the card text.
        if (credits.getCredits() != -1) {
            holder.cr.setTypeface(Utils.FONT_BOLD);
            holder.cr.setText(String.valueOf(credits.getCredits()));
            holder.pesos.setText(String.valueOf(credits.getPrice()));

            holder.layoutBuy.setVisibility(View.VISIBLE);
            holder.textCreditCard.setVisibility(View.GONE);
        }
        else {
            holder.layoutBuy.setVisibility(View.GONE);
            holder.textCreditCard.setVisibility(View.VISIBLE);
            // The card number is inserted into the info_credit_card string resource as its format
            // argument.
            String info = context.getResources().getString(R.string.info_credit_card, creditCardNumber);
            holder.textCreditCard.setText(info);
        }

        return convertView;
    }
    static class ViewHolder {
        public TextView cr;
        public TextView pesos;
        public LinearLayout layoutBuy;
        public TextView textCreditCard;
    }
}
