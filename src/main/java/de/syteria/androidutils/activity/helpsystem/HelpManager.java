/*
 * Resolves a numeric help id to a text built from string resources and shows it in a
 * question-style popup with a help title and one OK button; the mobile-central choice is read once
 * at construction, so an existing instance does not see a later change of it.
 */
package de.syteria.androidutils.activity.helpsystem;

import android.app.Activity;
import android.content.res.Resources;

import de.syteria.androidutils.R;
import de.syteria.androidutils.activity.SyteriaPopupWindow;
import de.syteria.utils.enums.MsgBoxStyle;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class HelpManager {

	/**
	 * Source-retention marker for int parameters that carry a help id; it has no effect at
	 * runtime.
	 */
	@Documented
	@Retention(RetentionPolicy.SOURCE)
	public @interface HelpContent {
	}

	public static final int DetailActivity_PlusAuftrag=199;
	private final boolean isMobileZentraleSelected;
	private final Resources resources;

	public HelpManager(Resources resources) {
		this.resources=resources;
		isMobileZentraleSelected=ESMInit.getInstance().isMobileZentraleSelected();
	}

	public void showHelpMessage(Activity activity, @HelpContent int helpId){
		  CharSequence hilfetext=getHelpMessage(helpId);		
			
			SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Question, activity)
			.setMessage(hilfetext)
			.setTitle(R.string.title_help)
			.setNeutralButton(R.string.label_ok, null)
			.show();
	  }
	/**
	 * Only DetailActivity_PlusAuftrag has its own text; any other id, including zero or negative
	 * values, yields the no-help-available string.
	 */
	public CharSequence getHelpMessage(@HelpContent int helpId) {
		switch (helpId){
			case DetailActivity_PlusAuftrag :
				return getHelpDetailActivity_PlusAuftrag();
			default:
				return resources.getString(R.string.help_keine_hilfe_verfuegbar);
		}
	}

	private CharSequence getHelpDetailActivity_PlusAuftrag(){
		// The COMDIS variant is returned alone, without the mobile-central addition.
		if ( SyteriaFactory.iscomdis() ) return  new StringBuilder(resources.getString(R.string.help_DetailActivity_PlusAuftrag_COMDIS)) ;
		StringBuilder hilfeSpan = new StringBuilder(resources.getString(R.string.help_DetailActivity_PlusAuftrag));
		if (isMobileZentraleSelected){
			hilfeSpan.append("\n").append(resources.getString(R.string.help_DetailActivity_PlusAuftrag_MobileZentrale));
		}

		return hilfeSpan;
	}
}
