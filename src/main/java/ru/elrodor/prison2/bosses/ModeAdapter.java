package ru.elrodor.prison2.bosses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.elrodor.prison2.R;

/**
 * Spinner rows for modes. Each value is shown by its name: 0 simple, 1 cool, 2 epic (the battle
 * modes, combo levels and chest race leagues), 3 single (battle only). getItem returns the value.
 */
public class ModeAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<Integer> modes;
    private String[] names = { "Обычный", "Крутой", "Эпичный", "Одиночный" };

    public ModeAdapter(Context context, ArrayList<Integer> modes) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.modes = modes;
    }

    @Override
    public int getCount() {
        return modes.size();
    }

    @Override
    public Object getItem(int position) {
        return modes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mode_item, parent, false);
        }

        ((TextView) convertView).setText(names[modes.get(position)]);

        return convertView;
    }
}
