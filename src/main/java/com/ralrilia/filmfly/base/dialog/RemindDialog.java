/*
 * A reminder dialog with a title, content text and up to two buttons, built from one layout that
 * every constructor sets before init looks up the views. Callers fill in the text with setTitle or
 * setContent and configure the buttons after construction. setButton1 and setSingelButton hide the
 * second button and its divider, while setButton2 shows them again, so whichever is called last
 * decides the layout. show and dismiss catch any exception from the platform call and only print a
 * line.
 */
package com.ralrilia.filmfly.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralrilia.filmfly.R;

public class RemindDialog extends Dialog {
	private View line;
	private TextView tvcontent,tvtitle;
	private Button bt1,bt2;
	public RemindDialog(Context context) {
		super(context,R.style.setting_dialog_style);
		setContentView(R.layout.reminddialog);
		init();
	}
	public RemindDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		setContentView(R.layout.reminddialog);
		init();
	}
	public RemindDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.reminddialog);
		init();
	}
	/**
	 * Looks up the child views, so it must run after setContentView, which each constructor calls
	 * first; otherwise the fields stay null and every setter throws.
	 */
	private void init(){
		tvcontent=(TextView) findViewById(R.id.tvcontent);
		tvtitle=(TextView) findViewById(R.id.tvtitle);
		bt1=(Button) findViewById(R.id.bt1);
		bt2=(Button) findViewById(R.id.bt2);
		line=findViewById(R.id.tline);
	}
	public void setContent(String content){
		tvcontent.setVisibility(View.VISIBLE);
		tvcontent.setText(content);
	}
	public void setTitle(String title){
		tvtitle.setVisibility(View.VISIBLE);
		tvtitle.setText(title);
	}
	
	public void setTitleLeft(String title){
		tvtitle.setVisibility(View.VISIBLE);
		tvtitle.setText(title);
		tvtitle.setGravity(Gravity.LEFT);
	}
	
	/**
	 * Also replaces the button's view id with the caller's, so a listener shared across views can
	 * recognise this button by id; visibility is left as it was.
	 */
	public void setButtonInfo2(String text,View.OnClickListener listener,int id){
		bt2.setId(id);
		bt2.setText(text);
		bt2.setOnClickListener(listener);
	}
	
	public void setButtonInfo1(String text,View.OnClickListener listener){
		bt1.setText(text);
		bt1.setOnClickListener(listener);
	}
	public void setButton1(String text,View.OnClickListener listener){
		bt1.setText(text);
		bt1.setOnClickListener(listener);
		line.setVisibility(View.GONE);
		bt2.setVisibility(View.GONE);
	}

	public void setButton2(String text,View.OnClickListener listener){
		bt2.setText(text);
		bt2.setOnClickListener(listener);
		line.setVisibility(View.VISIBLE);
		bt2.setVisibility(View.VISIBLE);
	}

	/**
	 * Makes the first button close the dialog, with no caller listener.
	 */
	public void setSingelButton(String text){
		bt1.setText(text);
		bt1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		line.setVisibility(View.GONE);
		bt2.setVisibility(View.GONE);
	}
		@Override
	public void show() {
		try {
			super.show();
		} catch (Exception e) {
			System.out.println("show错误");
		}
	}
	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception e) {
			System.out.println("dismiss错误");
		}
	}
}
