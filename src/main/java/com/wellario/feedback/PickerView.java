/*
 * Builds one labelled row of a feedback form, picking its layout and bound widgets from an integer
 * type code given to the constructor. Date and Time rows start at the current clock and rewrite
 * their edit text through the public dialog listeners, which share the mYear to mMinute fields
 * with the display helpers. For Image and Camera rows, imageUri is set from outside.
 * requirementSatisfied and getRequirementMessage then let the form check a required field before
 * it is sent.
 */
package com.wellario.feedback;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.wellario.seattleclouds.Field;
import com.wellario.seattleclouds.R;

import java.util.Calendar;

public class PickerView extends LinearLayout {
	/**
	 * Type codes for the constructor; each one picks a layout and which of ev, imgView and btn get
	 * bound, so Text and Email rows have no btn and Image and Camera rows have no ev.
	 */
	public static final int Date = 0;
	public static final int Time = 1;
	public static final int Location = 2;
	public static final int Image = 3;
	public static final int Camera = 4;
	public static final int Text = 5;
	public static final int Email = 6;
	public static final int List = 7;

	/**
	 * Fixed by the constructor; requirementSatisfied branches on it to decide what counts as
	 * filled in.
	 */
	public int type;

    public TextView tv;
    public EditText ev;
    public Button btn;
    public Field field;
    public ImageView imgView;
    
    
    /**
     * requirementSatisfied treats null here as no picture chosen yet.
     */
    public Uri imageUri = null; // used with Image and Camera field types
    
    public double latitude;
    public double longitude;
    
    /**
     * mMonth keeps Calendar's zero-based month (0 is January), which is why updateDateDisplay adds
     * 1.
     */
    public int mYear;
    public int mMonth;
    public int mDay;
    public int mHour;
    public int mMinute;
    
	public String fJsonSourcePath;
    
	public String fTargetParam;
    
	public String fTargetURL;
      
    
	public PickerView(Context context, Field f, int theType)
    {
		super(context); 
		
		this.field = f;
		this.type = theType;
		
	    // Every branch inflates into this row, so findViewById finds the new children; a type
	    // outside 0 to 7 inflates nothing and leaves every widget null.
	    LayoutInflater li = (LayoutInflater)   context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		if(type==Date){
			li.inflate(R.layout.feedbackdatepicker, this);
        
	        tv = (TextView)findViewById(R.id.feedbackTextView);
	        tv.setText(field.fieldLabel);
	        
	        ev = (EditText)findViewById(R.id.feedbackTextEdit);
	        
	        btn = (Button)findViewById(R.id.feedbackBtn);	        
	        
		     // get the current date
		    final Calendar c = Calendar.getInstance();
		    // Seeds the row with today so the edit text is filled before any dialog is opened.
		    mYear = c.get(Calendar.YEAR);
		    mMonth = c.get(Calendar.MONTH);
		    mDay = c.get(Calendar.DAY_OF_MONTH);
					
			// update the current date
			updateDateDisplay();
		}
		else if(type==Time){
			li.inflate(R.layout.feedbacktimepicker, this);
        
	        tv = (TextView)findViewById(R.id.feedbackTextView);
	        tv.setText(field.fieldLabel);
	        
	        ev = (EditText)findViewById(R.id.feedbackTextEdit);
	        btn = (Button)findViewById(R.id.feedbackBtn);	        
		    // get the current time
		    final Calendar c = Calendar.getInstance();
		    // HOUR_OF_DAY gives 0 to 23, so the text is 24-hour time.
		    mHour = c.get(Calendar.HOUR_OF_DAY);
		    mMinute = c.get(Calendar.MINUTE);
				
			// update the current time
		    updateTimeDisplay();
		}
		else if(type==Location){
			
			li.inflate(R.layout.feedbacklocationpicker, this);
	        
	        tv = (TextView)findViewById(R.id.feedbackTextView);
	        tv.setText(field.fieldLabel);
	        
	        ev = (EditText)findViewById(R.id.feedbackTextEdit);
	        btn = (Button)findViewById(R.id.feedbackBtn);
		}
		else if(type==Image){
			li.inflate(R.layout.feedbackimagepicker, this);
			
	        tv = (TextView)findViewById(R.id.feedbackTextView);
	        tv.setText(field.fieldLabel);
	        
	        imgView = (ImageView)findViewById(R.id.feedbackImageView);
	        btn = (Button)findViewById(R.id.feedbackBtn);
		}
		else if(type==Camera){
			li.inflate(R.layout.feedbackcameracapture, this);
			
	        tv = (TextView)findViewById(R.id.feedbackTextView);
	        tv.setText(field.fieldLabel);
	        
	        imgView = (ImageView)findViewById(R.id.feedbackImageView);
	        btn = (Button)findViewById(R.id.feedbackBtn);	
		}
		else if(type==Text){
			li.inflate(R.layout.feedbacktextfield, this);
			
	        tv = (TextView)findViewById(R.id.feedbackTextView);
	        tv.setText(field.fieldLabel);
	        
	        ev = (EditText)findViewById(R.id.feedbackTextEdit);
	        // setRawInputType only changes the keyboard shown, not how the entered text is
	        // displayed.
	        ev.setRawInputType(InputType.TYPE_CLASS_TEXT);
		}
		else if(type==Email){
			li.inflate(R.layout.feedbacktextfield, this);
			
	        tv = (TextView)findViewById(R.id.feedbackTextView);
	        tv.setText(field.fieldLabel);
	        
	        ev = (EditText)findViewById(R.id.feedbackTextEdit);
	        // Same layout as Text; only the keyboard hint differs, so no address format is checked
	        // here.
	        ev.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		else if(type==List){
			li.inflate(R.layout.feedbacklistpicker, this);
			
	        tv = (TextView)findViewById(R.id.feedbackTextView);
	        tv.setText(field.fieldLabel);
	        
	        ev = (EditText)findViewById(R.id.feedbackTextEdit);
	        btn = (Button)findViewById(R.id.feedbackBtn);
		}
    }

    
    // updates the date in the TextView
	private void updateDateDisplay() {
		// Writes year, then day, then month plus one, with no zero padding; for mDay 7 and mMonth
		// 2 the text ends in "-7-3".
		ev.setText(
	    		new StringBuilder()
	    		.append(mYear).append("-")
	    		.append(mDay).append("-")
	    		.append(mMonth + 1)
	    		);
	}

	// the callback received when the user "sets" the date in the dialog
	public DatePickerDialog.OnDateSetListener mDateSetListener =
	    new DatePickerDialog.OnDateSetListener() {

	        @Override
	        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	            mYear = year;
	            mMonth = monthOfYear;
	            mDay = dayOfMonth;
	            updateDateDisplay();
	        }
	    };
		
	
    // updates the time we display in the TextView
	private void updateTimeDisplay() {
	    // Pads both parts to two digits, so hour 9 and minute 5 show as "09:05".
	    ev.setText(
	    		new StringBuilder()
	            .append(pad(mHour)).append(":")
	            .append(pad(mMinute)));
	}

	// the callback received when the user "sets" the time in the dialog
	public TimePickerDialog.OnTimeSetListener mTimeSetListener =
	    new TimePickerDialog.OnTimeSetListener() {

	        @Override
	        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	            // Keeps the fields in step with the dialog so a later display update shows the
	            // same time.
	            mHour = hourOfDay;
	            mMinute = minute;
	            updateTimeDisplay();
	        }
	    };    
	   

	/**
	 * Puts a zero in front of any value below 10, so 5 becomes "05" and 12 stays "12".
	 */
	private static String pad(int c) {
	    if (c >= 10)
	        return String.valueOf(c);
	    else
	        return "0" + String.valueOf(c);
	}    
    
	

    public boolean requirementSatisfied(){
    	
	    // The flag is matched ignoring case; any value other than "yes" makes the field optional,
	    // and the method returns true.
	    if(field.fieldRequired.equalsIgnoreCase("yes")) { 
	        
	    	// Text-backed types count as filled only when the trimmed text is non-empty, so
	    	// whitespace alone fails and a missing ev fails too.
	    	if (type==Date || type==Time || type ==Location || type == Text || type == Email) {
	    		if (ev != null) {
			    		String str = ev.getText().toString().trim();
				    			
			    		if(str.equals("")){
			    			return false;
			    		} else {
			    			return true;
			    		}
	    		}
	    		return false;
	    	} else if (type==Image || type==Camera) {
	    		if(imageUri == null) {
	    			return false;
	    		} else {
	    			return true;
	    		}
	    	} else {
	    		return true;
	    	}
	    } 
	    
		return true;
	}

    
	public String getRequirementMessage(){
		// Builds the error text from the field label, e.g. label "Name" gives "Name field cannot
		// be empty."
		return field.fieldLabel + " field cannot be empty.";
	}    
      
}
