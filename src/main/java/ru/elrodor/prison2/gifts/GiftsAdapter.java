/*
 * Binds the parcel list to rows showing price, a fixed reward label, a currency icon and a crown
 * tier. The reward, currency and crown are chosen from the row position, not from the Parcel.
 */
package ru.elrodor.prison2.gifts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.elrodor.prison2.R;

public class GiftsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<Parcel> parcels;
    /**
     * Indexed directly by row position, covering positions 0 to 11.
     */
    private String[] rewards = { "+800", "+8", "+200", "+4", "+3000", "+28", "+700", "+14", "+11000", "+100", "+2750",
            "+60" };
    int[] currency = { R.drawable.cur_sigs, R.drawable.cur_diamonds, R.drawable.cur_sugar,
            R.drawable.cur_toiletpaper };
    /**
     * Three tiers times four currencies gives the same 12 positions as rewards.
     */
    int[] crowns = { R.drawable.crown_simple, R.drawable.crown_cool, R.drawable.crown_epic };

    public GiftsAdapter(Context context, ArrayList<Parcel> parcels) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.parcels = parcels;
    }

    @Override
    public int getCount() {
        return parcels.size();
    }

    @Override
    public Object getItem(int position) {
        return parcels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row already has its ViewHolder in the tag, so findViewById runs once per
        // inflated row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_choose_parcel, parent, false);

            holder = new ViewHolder();
            holder.crown = (ImageView) convertView.findViewById(R.id.crown);
            holder.currency = (ImageView) convertView.findViewById(R.id.currency);
            holder.reward = (TextView) convertView.findViewById(R.id.reward);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Parcel item = parcels.get(position);
        holder.price.setText("цена\n" + item.getAmount() + "\nништяков");
        holder.reward.setText(rewards[position]);
        // four currencies per crown tier
        holder.currency.setImageResource(currency[position % 4]);
        // For example, position 5 gives currency[1] (diamonds) and crowns[1] (cool crown), and
        // position 8 gives currency[0] and crowns[2].
        holder.crown.setImageResource(crowns[position / 4]);

        return convertView;
    }

    class ViewHolder {
        ImageView crown;
        ImageView currency;
        TextView reward;
        TextView price;
    }
}
