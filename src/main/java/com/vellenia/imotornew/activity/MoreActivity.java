/*
 * Information screen that sizes its introduction image to the screen width and opens the
 * password-change and description screens. The image height is computed once, cached in
 * SharedPreferencesManager together with the width, and reused on later visits. The public methods
 * that take a View open ChangPwdActivity, or open DescActivity with a title and an HTML page name
 * from string resources.
 */
package com.vellenia.imotornew.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vellenia.imotornew.R;
import com.vellenia.imotornew.util.SharedPreferencesManager;

/**
 * 更多
 */
public class MoreActivity extends Activity {
	Activity activity;
	private SharedPreferencesManager spm;
	private ImageView introduce_iv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        activity = this;

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
	        //设置图片适应屏幕
		 spm = SharedPreferencesManager.getInstance(activity);
		 String introduceHS = "introduceH";
		 String introduceWS = "introduceW";
		 // A stored height of 0 means no size has been cached yet.
		 int introduceH = spm.getIntValue(introduceHS, 0);
		 int introduceW = 0;
		introduce_iv = findViewById(R.id.introduce_iv);
	    if(introduceH==0){
	    	WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
	        introduceW = wm.getDefaultDisplay().getWidth();	
	        // Height keeps a 1700:1133 ratio to the width, multiplying before dividing so integer
	        // division loses less. A 1080-pixel width gives 1080 * 1133 / 1700 = 719.
	        introduceH = introduceW * 1133 / 1700;                              
	        spm.putIntValue(introduceHS, introduceH);
	        spm.putIntValue(introduceWS, introduceW);
	    }else{
	    	// Once a size is cached, the saved width is used even if the display width has since
	    	// changed.
	    	introduceW = spm.getIntValue(introduceWS, 0);
	    }
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	            introduceW,introduceH);
	    introduce_iv.setLayoutParams(lp);
    }
    
    public void changPwd(View view){
		startActivity(new Intent(activity, ChangPwdActivity.class));
    }

	/**
	 * 描述
	 * @param view
	 */
	public void descClick(View view) {
		Intent intent = new Intent(activity, DescActivity.class);
		intent.putExtra("title", getString(R.string.desc));
		intent.putExtra("htmlName", getString(R.string.desc_heml_name));
		startActivity(intent);
	}
	public void desc1Click(View view) {
		Intent intent = new Intent(activity, DescActivity.class);
		intent.putExtra("title", getString(R.string.desc1));
		intent.putExtra("htmlName", getString(R.string.desc1_heml_name));
		startActivity(intent);
	}
	public void desc2Click(View view) {
		Intent intent = new Intent(activity, DescActivity.class);
		intent.putExtra("title", getString(R.string.desc2));
		intent.putExtra("htmlName", getString(R.string.desc2_heml_name));
		startActivity(intent);
	}

	
}
