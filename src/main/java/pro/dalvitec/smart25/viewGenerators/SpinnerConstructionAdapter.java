package pro.dalvitec.smart25.viewGenerators;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Spinner adapter over constructions (or sections): shows the caption, and the item id is the
 * construction's id.
 */
public class SpinnerConstructionAdapter extends ArrayAdapter<SpinnerConstruction> {

    public SpinnerConstructionAdapter(Context context, int resource, List<SpinnerConstruction> objects) {
        super(context, resource, objects);
    }

    @Override
    public long getItemId(int position) {
        return position < getCount() ? getItem(position).getId() : 0;
    }

    /** The position of the item with this id, or 0 when there is none. */
    public int getItemPosition(long id) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getId() == id) {
                return i;
            }
        }
        return 0;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView tv = (TextView) super.getView(position, convertView, parent);
        tv.setText(getItem(position).getCaption());
        return tv;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
        tv.setText(getItem(position).getCaption());
        return tv;
    }
}
