/*
 * Fills an auto image slider with banners described under the Firebase Realtime Database node
 * "BannerSlider". For each slide it binds, it reads that node once and takes the child "sliderN",
 * where N is the slide position plus one. It then loads that child's imageUrl into the slide with
 * Glide and sets a click listener. The listener opens the child's webUrl in a viewing activity
 * only when the child's clickable value parses as true. The slide count comes from the constructor
 * and does not depend on how many slider children exist in the database.
 */
package com.draravex.esports786.Adapters;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.draravex.esports786.R;
import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.library.foysaltech.smarteist.autoimageslider.SliderViewAdapter;

public class ImageSliderAdapter extends SliderViewAdapter<ImageSliderAdapter.SliderAdapterVH>  {

    /**
     * Number of slides the slider shows, returned unchanged by getCount.
     */
    int totalCount;

    /**
     * The caller decides how many slides exist, and only positions 0 to 9 have a matching branch
     * in onBindViewHolder.
     */
    public ImageSliderAdapter(int totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
        // Inflates the slide layout with attachToRoot false, so the slider library attaches the
        // view itself.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_slider_layout_item, parent, false);
        return new SliderAdapterVH(inflate);
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH viewHolder, final int position) {

        // Each bind starts its own read of the whole "BannerSlider" node, so the image appears
        // only after that read returns.
        FirebaseDatabase firebaseDatabase =FirebaseDatabase.getInstance();
        DatabaseReference reference= firebaseDatabase.getReference("BannerSlider");
        // A single-value read delivers the node's data once and then stops listening, so later
        // database changes do not reach an already bound slide.
        reference.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Position picks the child key by adding one: position 0 reads "slider1" and
                // position 9 reads "slider10". Any other position matches no case, so nothing is
                // loaded and no listener is set.
                switch (position) {
                    case 0:
                        // Load from Firebase
                        Glide.with(viewHolder.itemView.getContext()).load(snapshot.child("slider1").child("imageUrl").getValue().toString()).into(viewHolder.imageView);

                        // Handle click for Firebase
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Boolean.parseBoolean returns true only for the text "true",
                                // ignoring case, so any other stored value leaves the banner
                                // without an action. The value is read at click time from the
                                // snapshot captured when the slide was bound.
                                boolean isWinner = Boolean.parseBoolean(snapshot.child("slider1").child("clickable").getValue().toString());
                                if (isWinner) {
                                    // ACTION_VIEW with a parsed URI lets the system pick an app
                                    // that can show the address, usually a browser for a web link.
                                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(snapshot.child("slider1").child("webUrl").getValue().toString()));
                                    // The activity starts from the item view's context, which
                                    // belongs to the screen hosting the slider.
                                    viewHolder.itemView.getContext().startActivity(openUrlIntent);
                                }
                            }
                        });
                        break;
                    // Same steps as position 0, but for the child "slider2". Glide here is tied to
                    // the item view rather than its context.
                    case 1:
                        // Load from Firebase
                        Glide.with(viewHolder.itemView).load(snapshot.child("slider2").child("imageUrl").getValue().toString()).into(viewHolder.imageView);

                        // Handle click for Firebase
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean isWinner = Boolean.parseBoolean(snapshot.child("slider2").child("clickable").getValue().toString());
                                if (isWinner) {
                                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(snapshot.child("slider2").child("webUrl").getValue().toString()));
                                    viewHolder.itemView.getContext().startActivity(openUrlIntent);
                                }
                            }
                        });
                        break;
                    // Position 2 binds the child "slider3" in the same way.
                    case 2:
                        // Load from Firebase
                        Glide.with(viewHolder.itemView).load(snapshot.child("slider3").child("imageUrl").getValue().toString()).into(viewHolder.imageView);

                        // Handle click for Firebase
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean isWinner = Boolean.parseBoolean(snapshot.child("slider3").child("clickable").getValue().toString());
                                if (isWinner) {
                                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(snapshot.child("slider3").child("webUrl").getValue().toString()));
                                    viewHolder.itemView.getContext().startActivity(openUrlIntent);
                                }
                            }
                        });
                        break;
                    // Position 3 binds the child "slider4" in the same way.
                    case 3:
                        // Load from Firebase
                        Glide.with(viewHolder.itemView).load(snapshot.child("slider4").child("imageUrl").getValue().toString()).into(viewHolder.imageView);

                        // Handle click for Firebase
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean isWinner = Boolean.parseBoolean(snapshot.child("slider4").child("clickable").getValue().toString());
                                if (isWinner) {
                                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(snapshot.child("slider4").child("webUrl").getValue().toString()));
                                    viewHolder.itemView.getContext().startActivity(openUrlIntent);
                                }
                            }
                        });
                        break;
                    // Position 4 binds the child "slider5" in the same way.
                    case 4:
                        // Load from Firebase
                        Glide.with(viewHolder.itemView).load(snapshot.child("slider5").child("imageUrl").getValue().toString()).into(viewHolder.imageView);

                        // Handle click for Firebase
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean isWinner = Boolean.parseBoolean(snapshot.child("slider5").child("clickable").getValue().toString());
                                if (isWinner) {
                                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(snapshot.child("slider5").child("webUrl").getValue().toString()));
                                    viewHolder.itemView.getContext().startActivity(openUrlIntent);
                                }
                            }
                        });
                        break;
                    // Position 5 binds the child "slider6" in the same way.
                    case 5:
                        // Load from Firebase
                        Glide.with(viewHolder.itemView).load(snapshot.child("slider6").child("imageUrl").getValue().toString()).into(viewHolder.imageView);

                        // Handle click for Firebase
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean isWinner = Boolean.parseBoolean(snapshot.child("slider6").child("clickable").getValue().toString());
                                if (isWinner) {
                                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(snapshot.child("slider6").child("webUrl").getValue().toString()));
                                    viewHolder.itemView.getContext().startActivity(openUrlIntent);
                                }
                            }
                        });
                        break;
                    // Position 6 binds the child "slider7" in the same way.
                    case 6:
                        // Load from Firebase
                        Glide.with(viewHolder.itemView).load(snapshot.child("slider7").child("imageUrl").getValue().toString()).into(viewHolder.imageView);

                        // Handle click for Firebase
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean isWinner = Boolean.parseBoolean(snapshot.child("slider7").child("clickable").getValue().toString());
                                if (isWinner) {
                                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(snapshot.child("slider7").child("webUrl").getValue().toString()));
                                    viewHolder.itemView.getContext().startActivity(openUrlIntent);
                                }
                            }
                        });
                        break;
                    // Position 7 binds the child "slider8" in the same way.
                    case 7:
                        // Load from Firebase
                        Glide.with(viewHolder.itemView).load(snapshot.child("slider8").child("imageUrl").getValue().toString()).into(viewHolder.imageView);

                        // Handle click for Firebase
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean isWinner = Boolean.parseBoolean(snapshot.child("slider8").child("clickable").getValue().toString());
                                if (isWinner) {
                                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(snapshot.child("slider8").child("webUrl").getValue().toString()));
                                    viewHolder.itemView.getContext().startActivity(openUrlIntent);
                                }
                            }
                        });
                        break;
                    // Position 8 binds the child "slider9" in the same way.
                    case 8:
                        // Load from Firebase
                        Glide.with(viewHolder.itemView).load(snapshot.child("slider9").child("imageUrl").getValue().toString()).into(viewHolder.imageView);

                        // Handle click for Firebase
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean isWinner = Boolean.parseBoolean(snapshot.child("slider9").child("clickable").getValue().toString());
                                if (isWinner) {
                                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(snapshot.child("slider9").child("webUrl").getValue().toString()));
                                    viewHolder.itemView.getContext().startActivity(openUrlIntent);
                                }
                            }
                        });
                        break;
                    // Position 9 binds the child "slider10", the last key this switch handles.
                    case 9:
                        // Load from Firebase
                        Glide.with(viewHolder.itemView).load(snapshot.child("slider10").child("imageUrl").getValue().toString()).into(viewHolder.imageView);

                        // Handle click for Firebase
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean isWinner = Boolean.parseBoolean(snapshot.child("slider10").child("clickable").getValue().toString());
                                if (isWinner) {
                                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(snapshot.child("slider10").child("webUrl").getValue().toString()));
                                    viewHolder.itemView.getContext().startActivity(openUrlIntent);
                                }
                            }
                        });
                        break;
                }
            }

            // On a failed read, this does nothing, so the slide's image and click handling are
            // left as they were.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }

        });

    }

    @Override
    public int getCount() {
        // The slider shows exactly this many pages, whatever the database holds.
        return totalCount;
    }

    /**
     * Holds the single ImageView that each slide's banner is loaded into.
     */
    public static class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

        ImageView imageView;

        public SliderAdapterVH(View itemView) {
            super(itemView);
            // The lookup expects the inflated slide layout to contain a view with id
            // bannerImageView.
            imageView = itemView.findViewById(R.id.bannerImageView);
        }
    }
}
