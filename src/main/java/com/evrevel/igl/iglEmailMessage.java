/*
 * Collects recipients, CC, BCC, subject and body, then offers them through a chooser to apps that
 * handle ACTION_SEND. SetActivity must be called first (iglActivity does so in onCreate), because
 * SendMessage starts the chooser from that static activity. Set methods replace a list with one
 * address, Add methods append, and Clear methods empty it.
 */
package com.evrevel.igl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.Html;

import com.evrevel.Knights.R;

import java.util.ArrayList;

public class iglEmailMessage
{
	private static Activity s_activity;

	private ArrayList<String> m_recipients = new ArrayList<String>();
	private ArrayList<String> m_CC = new ArrayList<String>();
	private ArrayList<String> m_BCC = new ArrayList<String>();
	private String m_subject = "";
	private String m_message = "";
	private boolean m_bHtml = false;

	public static void SetActivity(Activity activity)
	{
		s_activity = activity;
	}

	public void AddRecipient(String recipient)
	{
		m_recipients.add(recipient);
	}
	
	public void SetRecipient(String recipient)
	{
		m_recipients.clear();
		m_recipients.add(recipient);
	}
	
	public void ClearRecipients()
	{
		m_recipients.clear();
	}

	public void AddCC(String cc)
	{
		m_CC.add(cc);
	}

	public void SetCC(String cc)
	{
		m_CC.clear();
		m_CC.add(cc);
	}
	
	public void ClearCCs()
	{
		m_CC.clear();
	}

	public void AddBCC(String bcc)
	{
		m_BCC.add(bcc);
	}

	public void SetBCC(String bcc)
	{
		m_BCC.clear();
		m_BCC.add(bcc);
	}
	
	public void ClearBCCs()
	{
		m_BCC.clear();
	}

	public void SetSubject(String subject)
	{
		m_subject = subject;
	}

	public void SetMessage(boolean html, String message)
	{
		m_message = message;
		m_bHtml = html;
	}

	public void SendMessage()
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// Empty address lists are left out of the intent instead of being sent as empty arrays.
		if (!m_recipients.isEmpty())
		{
			emailIntent.putExtra(Intent.EXTRA_EMAIL, m_recipients.toArray(new String[m_recipients.size()]));
		}
		if (!m_CC.isEmpty())
		{
			emailIntent.putExtra(Intent.EXTRA_CC, m_CC.toArray(new String[m_CC.size()]));
		}
		if (!m_BCC.isEmpty())
		{
			emailIntent.putExtra(Intent.EXTRA_BCC, m_BCC.toArray(new String[m_BCC.size()]));
		}

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, m_subject);
		// For HTML the body is converted to styled text with Html.fromHtml. The subject is always
		// included, as an empty string if it was never set.
		emailIntent.setType(m_bHtml ? "text/html" : "text/plain");
		emailIntent.putExtra(Intent.EXTRA_TEXT, m_bHtml ? Html.fromHtml(m_message) : m_message);

		
		// If no app can handle the chooser intent, the exception is swallowed and nothing is sent
		// or reported.
		try {
            // the user can choose the email client
            String title = (String) s_activity.getResources().getText(R.string.email_chooser_title);
			s_activity.startActivity(Intent.createChooser(emailIntent, title));

        } catch (ActivityNotFoundException ex) {
        }


	}
}
