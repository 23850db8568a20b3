/*
 * Runs once at application start: it copies a bundled English tessdata file to external storage,
 * then sets up the Firebase client with disk persistence, builds the DBHelper references, adds the
 * authenticated-only ones when a session exists, and initializes Misc with the application.
 */
package com.evvelia.goons;

import android.app.Application;
import android.os.Environment;

import com.firebase.client.Firebase;
import com.evvelia.goons.util.DBHelper;
import com.evvelia.goons.util.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Goons extends Application {

    @Override
    public void onCreate(){
        super.onCreate();

        init();
    }

    private void init(){
        copyAssetsToInternalStorage();

        Firebase.setAndroidContext(this);
        // Persistence is enabled before DBHelper.initialize creates references, since the Firebase
        // client accepts this setting only before first use.
        Firebase.getDefaultConfig().setPersistenceEnabled(true);

        DBHelper.initialize();
        if (DBHelper.rootRef.getAuth() != null){
            DBHelper.initializeAuthenticatedOnlyReferences();
        }

        Misc.init(this);
    }

    public void copyAssetsToInternalStorage() {
        try {
            // The file is copied on every start, overwriting any earlier copy; an IOException is
            // swallowed, so startup continues either way.
            InputStream in = getAssets().open("eng.traineddata");
            File cacheDir = new File(Environment.getExternalStorageDirectory().toString() + "/goons/tessdata");
            cacheDir.mkdirs();
            File file = new File(cacheDir, "eng.traineddata");
            FileOutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
        }
    }
}
