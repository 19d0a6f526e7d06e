/*
 * Qt activity that keeps its latest instance in a static field so static helpers can reach a
 * Context, for listing installed applications and showing toasts on the UI thread. Instance
 * helpers turn an entry of that list into its label or PNG icon bytes and launch a package by
 * name. The static helpers dereference smInstance, so they need the activity to have been
 * constructed first.
 */
package ru.quaralix.cbcore;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

import timber.log.Timber;

public class MainActivity extends QtActivity 
{	
	/**
	 * Each constructor call overwrites this, so it holds the most recent instance; null until the
	 * first one.
	 */
	private static MainActivity smInstance = null;
    /**
     * Texts of the toast being merged, kept between showToast calls together with smLastToastDate.
     */
    static List smToastList = new ArrayList();
    static Date smLastToastDate = null;
    
	public MainActivity()
	{	
		MainActivity.smInstance = this;
	}
	
	/**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The check stops a recreated activity from planting a second debug tree.
        if (Timber.treeCount() == 0)
            Timber.plant(new Timber.DebugTree());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
	public void onResume()
	{
	    super.onResume();
	}

    @Override
	public void onPause()
	{
	    super.onPause();
	}

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }
        
    /**
     * The List of ApplicationInfo is returned as Object; its items are what the two
     * getAnotherApplication methods take.
     */
    public static Object getInstalledPackages()
    {               
        PackageManager manager = MainActivity.smInstance.getPackageManager();
        List<ApplicationInfo> apps = manager.getInstalledApplications(PackageManager.GET_META_DATA);
        return apps;
    }
    
    /**
     * A null appinf returns null; anything that is not an ApplicationInfo throws
     * ClassCastException at the cast.
     */
    public String getAnotherApplicationLabel(Object appinf)
    {
        PackageManager manager = this.getPackageManager();
        ApplicationInfo appInfo = (ApplicationInfo)appinf;
        
        if (appInfo == null)
        {
            return null;
        }
                
        String label = manager.getApplicationLabel(appInfo).toString();
        return label;
    }
    
    public byte[] getAnotherApplicationLogo(Object appinf)
    {
        PackageManager manager = this.getPackageManager();
        ApplicationInfo appInfo = (ApplicationInfo)appinf;
        Bitmap bitmap = null;
        byte[] image = null;
        
        if (appInfo == null)
        {
            return null;
        }
        
        Drawable drawableSelect = manager.getApplicationIcon(appInfo);
        if (drawableSelect != null)
        { 
            // A BitmapDrawable's own bitmap is used as is; any other drawable is painted onto a
            // new ARGB bitmap at its intrinsic size.
            if (drawableSelect instanceof BitmapDrawable)
            {
                BitmapDrawable bitmapDrawable = (BitmapDrawable)drawableSelect; 
                if (bitmapDrawable.getBitmap() != null) 
                {
                    bitmap = bitmapDrawable.getBitmap();
                }
            }
            else
            {
                // Drawables without an intrinsic size report -1 or 0 here and get a 1x1 bitmap.
                if (drawableSelect.getIntrinsicWidth() <= 0 || drawableSelect.getIntrinsicHeight() <= 0)
                {
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
                else
                {
                    bitmap = Bitmap.createBitmap(drawableSelect.getIntrinsicWidth(), drawableSelect.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                }
                try
                {
                    Canvas canvas = new Canvas(bitmap);
                    drawableSelect.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawableSelect.draw(canvas);                
                } catch (Exception e) {}
            }
            if (bitmap != null) 
            {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                image = stream.toByteArray();
                // Only a bitmap created here is recycled; the one from a BitmapDrawable belongs to
                // that drawable.
                if (!(drawableSelect instanceof BitmapDrawable))
                {
                    bitmap.recycle();
                }
            }
        }
     
        return image;
    }
		
    public void startApp(String appName)
    {
        try
        {
            if (appName != null && !appName.isEmpty())
            {
                PackageManager pm = this.getPackageManager();
                                
                // For a package without a launch activity this is null, and the exception
                // startActivity then throws is swallowed like any other.
                Intent appStartIntent = pm.getLaunchIntentForPackage(appName);
                this.startActivity(appStartIntent);               
            }               
        } catch (Exception e){}
    }
    
    /**
     * Toasts that come soon after the previous one are merged into one toast, separated by blank
     * lines. A gap of up to 2 s keeps the list; a longer one clears it.
     */
    public static void showToast(final String txt, final boolean isLong)
    {
        if (smLastToastDate == null)
        {
            smToastList.clear();
        }
        else
        {
            Date currentDate = new Date();
            // Integer division: a gap of 2999 ms gives 2 and keeps the list, while 3000 ms gives 3
            // and clears it.
            long seconds = (currentDate.getTime() - smLastToastDate.getTime()) / 1000;
            if (seconds > 2)
            {
                smToastList.clear();
            }
        }
        
        smToastList.add(txt);        
        String toastMessage = new String();
        
        for (int i = 0; i < smToastList.size(); i++)
        {
            // A blank line goes between texts and none after the last, so "a" then "b" gives
            // "a\n\nb".
            toastMessage += smToastList.get(i) + 
                    ((i != smToastList.size() - 1) ? "\n\n" : "");
        }
        final String msg = toastMessage;
        
        // The message is built on the calling thread; only showing the toast runs on the UI
        // thread.
        smInstance.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                Toast.makeText(smInstance, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();                
            }
        });
        
        // Taken after posting, so the next gap is measured from this call.
        smLastToastDate = new Date();
    }
}
