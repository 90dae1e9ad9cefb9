/*
 * Shows one tappable row per album screen in a RecyclerView and starts the matching activity when
 * a row is tapped. ALBUM_SCREENS and ALBUM_TITLES are parallel arrays: the adapter binds the title
 * at a position and launches the class at that same position. getItemCount takes the number of
 * rows from the screens array.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: lists the album screens by title and opens the one tapped. The album screens
 * name it as their parent in R.array.activity_000_classes.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Order matters here: entry i must match entry i of ALBUM_TITLES, and both arrays must stay
     * the same length. Binding reads a title by the same position that this array counts rows
     * with.
     */
    static final Class<?>[] ALBUM_SCREENS = {
            Audio317009.class,
            Audio365960.class,
            Audio375787.class,
            Audio451700.class,
            Audio451704.class,
            Audio451718.class,
            Audio451719.class,
            Audio365957.class,
            Audio451713.class,
    };
    static final int[] ALBUM_TITLES = {
            R.string.Audio317009_activity_title,
            R.string.Audio365960_activity_title,
            R.string.Audio375787_activity_title,
            R.string.Audio451700_activity_title,
            R.string.Audio451704_activity_title,
            R.string.Audio451718_activity_title,
            R.string.Audio451719_activity_title,
            R.string.Audio365957_activity_title,
            R.string.Audio451713_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_item, parent, false);
                // An anonymous subclass is used because RecyclerView.ViewHolder is abstract. The
                // row's title view is looked up again at each bind rather than kept in the holder.
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(R.id.title)).setText(ALBUM_TITLES[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read when the tap happens, not captured at bind time. A
                        // holder that has been reused or moved since binding therefore opens the
                        // screen of the row it now shows.
                        startActivity(new Intent(MainActivity.this, ALBUM_SCREENS[holder.getAdapterPosition()]));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return ALBUM_SCREENS.length;
            }
        });
    }
}
