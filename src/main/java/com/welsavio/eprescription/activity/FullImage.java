/*
 * Shows one image full screen: Picasso loads the URL passed in the "file" extra into the image
 * view, with a placeholder while it loads, and the back image closes the screen.
 */
package com.welsavio.eprescription.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.welsavio.eprescription.R;
import com.squareup.picasso.Picasso;

public class FullImage extends AppCompatActivity {
    ImageView img_back, img_file;
    String file_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);

        file_url = getIntent().getStringExtra("file");
        init();
    }

    void init() {
        img_back = findViewById(R.id.imgBack);
        img_file = findViewById(R.id.img_file);

        // An empty URL skips loading, so the view keeps whatever the layout gives it.
        if (!file_url.equals("")) {
            Picasso.get()
                    .load(file_url)
                    .placeholder(R.mipmap.ic_placeholder)
                    .into(img_file);
        }
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
