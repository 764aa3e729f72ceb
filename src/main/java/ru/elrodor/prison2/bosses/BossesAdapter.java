/*
 * Feeds a list with one row per Boss, reading image, name, keys and wins from the objects each
 * time a row is bound. getView inflates boss_item only when no recycled view is passed and stores
 * its child views in a ViewHolder set as the view's tag, so reused rows skip the lookups. The list
 * is kept by reference, so changes to it and its Boss objects show once the list is redrawn.
 */
package ru.elrodor.prison2.bosses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.bosses.model.Boss;

/**
 * Rows of the boss list: picture, name, keys and wins. The rows read the Boss objects themselves,
 * so keys and wins changed in the container show after notifyDataSetChanged.
 */
public class BossesAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<Boss> bosses;

    public BossesAdapter(Context context, ArrayList<Boss> bosses) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.bosses = bosses;
    }

    @Override
    public int getCount() {
        return bosses.size();
    }

    @Override
    public Object getItem(int position) {
        return bosses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order rather than the boss.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.boss_item, parent, false);

            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.keys = (TextView) convertView.findViewById(R.id.keys);
            holder.wins = (TextView) convertView.findViewById(R.id.wins);
            convertView.setTag(holder);
        } else {
            // A reused row carries the holder tagged on it when it was inflated above.
            holder = (ViewHolder) convertView.getTag();
        }

        Boss boss = bosses.get(position);
        // getImage holds a drawable resource id.
        holder.image.setImageResource(boss.getImage());
        holder.name.setText(boss.getName());
        holder.keys.setText("Ключи: " + boss.getKeys());
        holder.wins.setText("Победы: " + boss.getWins());

        return convertView;
    }

    /**
     * Cached child views of one row, kept in the row's tag.
     */
    class ViewHolder {
        ImageView image;
        TextView name;
        TextView keys;
        TextView wins;
    }
}
