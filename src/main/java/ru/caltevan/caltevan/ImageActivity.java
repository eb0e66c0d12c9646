/*
 * Shows the Bitmap passed as the "image" parcelable extra in an ImageView; without that extra the
 * view stays empty.
 */
package ru.caltevan.caltevan;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageActivity extends BaseActivity {

    @Override
    void setupContent() {
        setTitle("Просмотр изображения");
        setContentView(R.layout.activity_image);
        Bitmap bitmap = getIntent().getParcelableExtra("image");
        ImageView imageView = findViewById(R.id.image_view);
        imageView.setImageBitmap(bitmap);
    }
}
