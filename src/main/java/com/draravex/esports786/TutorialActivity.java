/*
 * Lists video tutorials read once from the database's Tutorials node and opens the tapped one's
 * link in another app. fetchTutorials turns each child that has both a link and a type into a
 * Tutorial, working out a YouTube thumbnail URL when none is stored. It then refreshes the
 * adapter, which shares tutorialList. The adapter binds the type text and loads the thumbnail
 * through Glide. Taps go back to a callback supplied by onCreate, which fires an ACTION_VIEW
 * intent for the link.
 */
package com.draravex.esports786;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AppCompatActivity {

    private RecyclerView tutorialsRecyclerView;
    private ProgressBar loadingProgressBar;
    private TextView noTutorialsText;
    private Button backButton;
    private TutorialAdapter tutorialAdapter;
    private List<Tutorial> tutorialList;

    // Tutorial data class
    private static class Tutorial {
        String link;
        String type;
        /**
         * May be null; the adapter then shows the image_error drawable instead of loading
         * anything.
         */
        String thumbnail;

        Tutorial(String link, String type, String thumbnail) {
            this.link = link;
            this.type = type;
            this.thumbnail = thumbnail;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Initialize views
        tutorialsRecyclerView = findViewById(R.id.tutorialsRecyclerView);
        loadingProgressBar = findViewById(R.id.loadingProgressBar);
        noTutorialsText = findViewById(R.id.noTutorialsText);
        backButton = findViewById(R.id.backButton);

        // Set up RecyclerView
        tutorialList = new ArrayList<>();
        // The link string is parsed as a URI and handed to whichever app accepts ACTION_VIEW for
        // it.
        tutorialAdapter = new TutorialAdapter(tutorialList, link -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
        });
        tutorialsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        tutorialsRecyclerView.setAdapter(tutorialAdapter);

        // Back button
        backButton.setOnClickListener(v -> finish());

        // Fetch tutorials from Firebase
        fetchTutorials();
    }

    private void fetchTutorials() {
        loadingProgressBar.setVisibility(View.VISIBLE);
        // The empty message is hidden while loading and shown again only after an empty result or
        // a failure.
        noTutorialsText.setVisibility(View.GONE);

        // This is a single-value read, so later changes under Tutorials do not reach this screen
        // until fetchTutorials runs again.
        FirebaseDatabase.getInstance().getReference("Tutorials")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        tutorialList.clear();
                        for (DataSnapshot tutorialSnapshot : snapshot.getChildren()) {
                            // Fetch required fields
                            String link = tutorialSnapshot.child("link").getValue(String.class);
                            String type = tutorialSnapshot.child("type").getValue(String.class);
                            String thumbnail = tutorialSnapshot.child("thumbnail").getValue(String.class);

                            // Children missing either link or type are skipped entirely, even when
                            // they carry a thumbnail.
                            if (link != null && type != null) {
                                // Generate thumbnail URL if not provided
                                // An explicit thumbnail always wins. Otherwise YouTube's hqdefault
                                // image is derived from the video ID. If no ID is found the
                                // thumbnail stays null, and the adapter shows image_error.
                                if (thumbnail == null) {
                                    String videoId = extractYouTubeVideoId(link);
                                    if (videoId != null) {
                                        thumbnail = "https://img.youtube.com/vi/" + videoId + "/hqdefault.jpg";
                                    }
                                }
                                tutorialList.add(new Tutorial(link, type, thumbnail));

                            }
                        }
                        // The adapter redraws from tutorialList, the same list object it was
                        // constructed with.
                        tutorialAdapter.notifyDataSetChanged();
                        loadingProgressBar.setVisibility(View.GONE);
                        if (tutorialList.isEmpty()) {
                            noTutorialsText.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // On failure the list keeps its previous contents and the empty message is
                        // shown over it.
                        loadingProgressBar.setVisibility(View.GONE);
                        noTutorialsText.setVisibility(View.VISIBLE);
                        Toast.makeText(TutorialActivity.this, "Failed to load tutorials", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private String extractYouTubeVideoId(String url) {
        String videoId = null;
        if (url != null && (url.contains("youtube.com") || url.contains("youtu.be"))) {
            String[] parts = url.split("v=");
            if (parts.length > 1) {
                videoId = parts[1].split("&")[0];
            } else if (url.contains("youtu.be")) {
                videoId = url.substring(url.lastIndexOf("/") + 1);
                if (videoId.contains("?")) {
                    videoId = videoId.split("\\?")[0];
                }
            }
        }
        return videoId;
    }

    // RecyclerView Adapter
    private static class TutorialAdapter extends RecyclerView.Adapter<TutorialAdapter.TutorialViewHolder> {
        /**
         * Holds the activity's own list, so changes made there appear after a notify call.
         */
        private final List<Tutorial> tutorials;
        private final OnTutorialClickListener clickListener;

        interface OnTutorialClickListener {
            void onClick(String link);
        }

        TutorialAdapter(List<Tutorial> tutorials, OnTutorialClickListener clickListener) {
            this.tutorials = tutorials;
            this.clickListener = clickListener;
        }

        @Override
        public TutorialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tutorial, parent, false);
            return new TutorialViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TutorialViewHolder holder, int position) {
            Tutorial tutorial = tutorials.get(position);
            holder.tutorialTypeText.setText(tutorial.type);

            // Load thumbnail using Glide
            if (tutorial.thumbnail != null) {
                Glide.with(holder.itemView.getContext())
                        .load(tutorial.thumbnail)
                        .placeholder(R.drawable.image_error)
                        .error(R.drawable.image_error)
                        .into(holder.tutorialThumbnail);
            } else {
                holder.tutorialThumbnail.setImageResource(R.drawable.image_error);
            }

            // Handle click to open the tutorial link
            holder.itemView.setOnClickListener(v -> clickListener.onClick(tutorial.link));

        }

        @Override
        public int getItemCount() {
            return tutorials.size();
        }

        static class TutorialViewHolder extends RecyclerView.ViewHolder {
            ImageView tutorialThumbnail;
            TextView tutorialTypeText;

            TutorialViewHolder(View itemView) {
                super(itemView);
                tutorialThumbnail = itemView.findViewById(R.id.tutorialThumbnail);
                tutorialTypeText = itemView.findViewById(R.id.tutorialTypeText);

            }
        }
    }
}
