/*
 * Binds a list of integers to inflated item views that show each number. A tap becomes a callback
 * carrying the tapped item's integer, not its position. The listener is optional and may be set or
 * replaced at any time, because each click reads the field at the moment it happens.
 */
package obrevex.hvddeveloper.panoramacropforinstagram.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import obrevex.hvddeveloper.panoramacropforinstagram.R;

/**
 * The strip of column counts. A tap reports the tapped item's value.
 */
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

    private final List<Integer> data;
    private final LayoutInflater inflater;
    /**
     * Null until setClickListener is called; until then, taps are ignored.
     */
    private ItemClickListener clickListener;

    public MyRecyclerViewAdapter(Context context, List<Integer> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.recyclerview_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.numberTV.setText(String.valueOf(data.get(position)));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView numberTV;

        ViewHolder(View itemView) {
            super(itemView);
            numberTV = itemView.findViewById(R.id.numberTV);
            // The whole item row takes the tap, not only the text.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // Looks up the value at click time by the holder's current position. In the
                // editor, position 1 carries 3 and position 3 carries 5.
                clickListener.onItemClick(data.get(getAdapterPosition()));
            }
        }
    }

    public interface ItemClickListener {
        void onItemClick(int columns);
    }
}
