/*
 * Backs a grid of subject tiles with two parallel lists loaded from the database helper:
 * abbreviations, shown as each tile's main text, and full names, shown beneath. The last position
 * holds a placeholder tile for adding a subject, and addSubject takes it off, appends the new
 * subject and puts it back so it stays last. Edits and deletions map a list position straight to
 * the same row position of the getAllSubject cursor, then change that row by its id. getView
 * builds a two-line tile sized from the screen and highlights the position given to setSelected,
 * filled with the color from setSelectedColor if one was set.
 */
package com.valmevex.android.timetable;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

public class SubjectAdapter extends BaseAdapter {
    
   /**
    * Subject abbreviations, kept index-for-index with the full names in mSubSubject; both lists
    * end with the placeholder entry.
    */
   private Vector<String> mSubjects = new Vector<String>();
   private Vector<String> mSubSubject = new Vector<String>();
    
    /**
     * -1 means no tile is highlighted; a color of -1 means the highlighted tile keeps its default
     * background.
     */
    private int mSelected = -1;
    private int mSelectedColor = -1;
    
    private Context mContext;

    private MyDatabaseHelper mDbHelper;
    
    public SubjectAdapter(Context context, MyDatabaseHelper mDbHelper) {
        mContext = context;
        this.mDbHelper = mDbHelper;
        // Must run before the placeholder is appended, because setSubjects clears both lists.
        setSubjects();
      	   
        // The last entry is the "add subject" placeholder
     	mSubjects.add(mContext.getResources().getString(R.string.lesson_title_add));
    	mSubSubject.add(mContext.getResources().getString(R.string.lesson_subtitle_add));
    }
    
    public int getCount() {
        return mSubjects.size();
    }
    
    public Object getItem(int position) {
        return mSubjects.get(position);
    }
    
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Takes the abbreviation, then the full name; the helper stores the new row as well as the
     * in-memory lists.
     */
    public void addSubject(String mSub, String mSubsject) {
    	// Drop the "add subject" placeholder, append the new subject, then re-append the placeholder
    	mSubjects.removeElementAt(getCount()-1);
    	// getCount() has already dropped by one here, so it is the last index of mSubSubject: with
    	// three subjects plus the placeholder, index 3 is removed from mSubjects, its size becomes
    	// 3, and index 3 is removed from mSubSubject too.
    	mSubSubject.removeElementAt(getCount());
    	notifyDataSetChanged();
    	
    	mSubjects.add(mSub);
    	mSubSubject.add(mSubsject);
    	mDbHelper.addSubject(mSub, mSubsject);
    	notifyDataSetChanged();
    	
    	mSubjects.add(mContext.getResources().getString(R.string.lesson_title_add));
    	mSubSubject.add(mContext.getResources().getString(R.string.lesson_subtitle_add));
    	notifyDataSetChanged();

    }
    
   /**
    * Replaces the texts at pos in memory, then finds the database row by moving the getAllSubject
    * cursor to the same position; if the cursor has no such row, only the lists change. Exceptions
    * are dropped and the cursor is closed in every case.
    */
   public void updateSubject(String mSub, String mSubsject, int pos) {
    	mSubjects.setElementAt(mSub, pos);
    	mSubSubject.setElementAt(mSubsject, pos);
    	
    	Cursor c;
    	c = mDbHelper.getAllSubject();
    	
    	try {
			if (c.moveToPosition(pos)) {
				long rowid = c.getLong(c.getColumnIndex("id"));
	    		mDbHelper.updateIdSubject(String.valueOf(rowid), mSub, mSubsject);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}    
    }
    
    /**
     * Stores the color only in the database; the in-memory lists hold no colors.
     */
    public void updateSubject(int color, int pos) {
    	Cursor c;
    	c = mDbHelper.getAllSubject();
    	
    	try {
			if (c.moveToPosition(pos)) {
				long rowid = c.getLong(c.getColumnIndex("id"));
	    		
	    		mDbHelper.updateIdSubject(String.valueOf(rowid), color);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}    
	}
    
   /**
    * Removes the entry from both lists first, then resolves pos to a subject id through the
    * cursor, as the update methods do.
    */
   public void deleteSubject(int pos) {
	  mSubjects.removeElementAt(pos);
	  mSubSubject.removeElementAt(pos);

	  Cursor c;
	  c = mDbHelper.getAllSubject();
	    	
	    try {                                               
			if (c.moveToPosition(pos)) {
				long rowid = c.getLong(c.getColumnIndex("id"));
			
				// Clear every timetable slot that still refers to the deleted subject
				Cursor cc;
	    		cc = mDbHelper.getAllTimeTable("TIMETABLE");
	    		if (cc == null) {
	    			return;
	    		}
	    		while (cc.moveToNext()) {
	    			long sub_id = cc.getLong(cc.getColumnIndex("subj_id"));
	    			if ( sub_id == rowid) {
	    				long id = cc.getLong(cc.getColumnIndex("id"));
	    				// Resets the matching slot with zeros and empty strings instead of
	    				// deleting its row, so the slot stays in the timetable.
	    				mDbHelper.updateIdTimeTable("TIMETABLE",String.valueOf(id), 0, "","","", 0);
	    			}    
	    		}
	    		Cursor cn;
	    		cn = mDbHelper.getAllTimeTable("TIMETABLE_N");
	    		if (cn == null) {
	    			return;
	    		}
	    		while (cn.moveToNext()) {
	    			long sub_id = cn.getLong(cn.getColumnIndex("subj_id"));
	    			if ( sub_id == rowid) {
	    				long id = cn.getLong(cc.getColumnIndex("id"));
	    				mDbHelper.updateIdTimeTable("TIMETABLE_N",String.valueOf(id), 0, "","","", 0);
	    			}    
	    		}

				// The subject row is deleted only after the slots of both timetable tables that
				// point at it have been reset.
				mDbHelper.deleteIdSubject(String.valueOf(rowid));
				notifyDataSetChanged();
				if (cc != null) {
						cc.close();
				}
				if (cn != null) {
					cn.close();
			    }
	    	}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}    
  }
    
    /**
     * Tile width is the display width divided by 5.5 and height a seventh of the display height,
     * so 1080×1920 gives 196 and 274 pixels; only the abbreviation takes that height.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
    	if (v == null) { 
           
            Resources resources = mContext.getResources();
            WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay(); 
          
            int width = (int) (display.getWidth()/5.5);
            int height= display.getHeight()/7;
            
            LessonsAdapterLayout mAdapterLayout = new LessonsAdapterLayout(mContext);
            
            mAdapterLayout.setTextAbb(mSubjects.get(position));
            mAdapterLayout.setTextSubj(mSubSubject.get(position));
            mAdapterLayout.setViewHeight(height);
            mAdapterLayout.setViewWidth(width);
            
            mAdapterLayout.setAbbTxtColor(resources.getColor(R.color.gray));
            mAdapterLayout.setDescTxtColor(resources.getColor(R.color.gray));
          
            // The selected tile gets darker text; with a color set, its abbreviation background
            // becomes a rectangle in that color with a 1 dp black border and 2 dp corners, scaled
            // by density, so a density of 2.0 gives a 2 px stroke and 4 px corners.
            if (mSelected == position) {
            	mAdapterLayout.setAbbTxtColor(resources.getColor(R.color.gray_dark));
            	mAdapterLayout.setDescTxtColor(resources.getColor(R.color.gray_dark));
                    
            	if (mSelectedColor != -1) {
            		GradientDrawable newDrawable = new GradientDrawable();
                    newDrawable.setColor(mSelectedColor);
                    newDrawable.setStroke((int)(1*resources.getDisplayMetrics().density), resources.getColor(R.color.black));
                    newDrawable.setCornerRadius(2*resources.getDisplayMetrics().density);
                  
                    mAdapterLayout.setBgrDrw(newDrawable);
            	}
            }
            
            v = mAdapterLayout;
        }
        
        return v;
    }
    
    /**
     * A vertical tile: the abbreviation in a bordered single-line box above the full name on a
     * transparent background.
     */
    private class LessonsAdapterLayout extends LinearLayout {
        
        private TextView mTextAbb;
        private TextView mTextSubj;
        private Context mContext;
        
         public LessonsAdapterLayout(Context context) {
            super(context);
            
            this.setOrientation(LinearLayout.VERTICAL);
            this.setGravity(Gravity.CENTER_HORIZONTAL);
            
            mContext = context;
            Resources resources = mContext.getResources();
            
            mTextAbb = new TextView(context);
            
            // Text sizes come from string resources read as whole dp values; a string there that
            // is not an integer throws NumberFormatException.
            int sizeAbb = Integer.valueOf(resources.getString(R.string.screen_size_subject_abbr));
            mTextAbb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeAbb);
            mTextAbb.setGravity(Gravity.CENTER);
            mTextAbb.setMaxLines(1);
            mTextAbb.setSingleLine(true);
            mTextAbb.setBackgroundResource(R.drawable.lesson_drawable_subject_border1);

            mTextSubj = new TextView(context);
            int sizeSubj = Integer.valueOf(resources.getString(R.string.screen_size_subject_name));
            mTextSubj.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSubj);
            mTextSubj.setGravity(Gravity.CENTER);
            mTextSubj.setMaxLines(1);

            mTextSubj.setBackgroundColor(resources.getColor(R.color.transparent));
            this.addView(mTextAbb, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            this.addView(mTextSubj, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        public void setViewHeight(int height) {
        	mTextAbb.setHeight(height);
    	}
        public void  setViewWidth(int width) {
        	mTextAbb.setWidth(width);
        	mTextSubj.setWidth(width);
		}
        
        public void setTextAbb(String text) {
            mTextAbb.setText(text);
        }
        public void setTextSubj(String text) {
            mTextSubj.setText(text);
        }
        
        /**
         * Replaces only the abbreviation's border drawable set in the constructor.
         */
        public void setBgrDrw(Drawable drw) {
            mTextAbb.setBackgroundDrawable(drw);
        }
        
        public void setTxtColor(int color) {
            mTextAbb.setTextColor(color);
            mTextSubj.setTextColor(color);
        }
        
        public void  setAbbTxtColor(int color) {
            mTextAbb.setTextColor(color);
        }
        
        public void  setDescTxtColor(int color) {
            mTextSubj.setTextColor(color);
        }
        
    }

    /**
     * Rebuilds both lists in the cursor's row order from the abbr and name columns; that order is
     * what the position-based methods rely on. A read error ends the loop silently, keeping the
     * rows already read.
     */
    private void setSubjects() {
    	mSubjects.clear();
    	mSubSubject.clear();
    	
        Cursor c;

    	c = mDbHelper.getAllSubject();
    	
    	try {                                               
			while (c.moveToNext()) {
					 String sub_a = c.getString(c.getColumnIndex("abbr"));
					 String sub_n = c.getString(c.getColumnIndex("name"));
					
					 mSubjects.add(sub_a);
					 mSubSubject.add(sub_n);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}    
    }
    
    /**
     * Returns the full name, whereas getItem returns the abbreviation.
     */
    public String getSubject(int position) {
    	return mSubSubject.get(position);
    }
    
    /**
     * Takes effect only when getView next builds the tile; it does not redraw the grid itself.
     */
    public void setSelected(int position) {
    	mSelected = position;
    }
    
    public void setSelectedColor(int color) {
    	mSelectedColor = color;
    }

}
