/*
 * Shows library statistics: the numbers of movies, movie files and stored pictures, and the
 * biggest thumbnail sizes locally and on the NAS, all read once in onCreate after the movie
 * databases are set up.
 */
package de.lorbelio.nfobrowser;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import de.lorbelio.nfobrowser.util.GlobalMovie;
import de.lorbelio.nfobrowser.util.Util;

import java.io.File;

public class StatistikActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (MyPreferenceActivity.getTheme(this) > 0) {
			setTheme(R.style.Theme_MyLight);
		}
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistik);
		
        // The databases must be initialised before the counts below are read.
        GlobalMovie.initDBs(this);
        
        try{
            long anzMovie = GlobalMovie.getMovieDb().countMovie();
            TextView tv;
            tv = (TextView)findViewById(R.id.text_stat_anzMovies);
            tv.setText(""+anzMovie);
            // With no movies, the other fields keep their layout text.
            if (anzMovie == 0) return;
            
            long anzFiles = GlobalMovie.getFilmDateiDb().countFilmDatei();
            tv = (TextView)findViewById(R.id.text_stat_anzMovieFiles);
            tv.setText(""+anzFiles);
            
            File folder = MyPreferenceActivity.getMemForPics(this);
            // Counts every entry in the picture folder, files and subfolders alike.
            int anzPic = folder.list().length;
            tv = (TextView)findViewById(R.id.text_stat_anzMoviePics);
            tv.setText(""+anzPic);
            
            tv = (TextView)findViewById(R.id.text_stat_sizeBiggestThumb);
            tv.setText(""+Util.loadBiggestThumbAsString(this));

            tv = (TextView)findViewById(R.id.text_stat_sizeBiggestThumbOnNAS);
            tv.setText(""+MyPreferenceActivity.getStatsBiggestThumbOnNAS(this));

            
        }catch(Exception e){
        	// Any failure is toasted; fields filled before it keep their values.
        	Util.toastMessage(this, e.toString());
        	e.printStackTrace();
        }
        
	}

	public void buttonToMain(View v){
		finish();
	}
	
	public void buttonEsExplorer(View v){
		// Opens the picture folder's absolute path in the file explorer started by Util.
		Util.startEsExplorer(this, MyPreferenceActivity.getMemForPics(this).getAbsolutePath());
	}

}
