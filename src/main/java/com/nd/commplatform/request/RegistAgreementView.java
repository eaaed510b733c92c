/*
 * Shows the registration agreement in a scrollable inner frame with no title bar and with back
 * disabled. bindView fills the text view from a zipped raw resource: readAgreementText walks the
 * zip entries until it finds the agreement text file and returns its lines.
 */
package com.nd.commplatform.request;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nd.commplatform.widget.NdFrameInnerContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RegistAgreementView extends NdFrameInnerContent {

	protected TextView agreementView;
	
	public RegistAgreementView(Context context) {
		super(context);
	}

	@Override
	protected void setupView() {
		// These flags configure the frame before the view is created; only the secondary title
		// text is loaded here.
		refreshPending 		= true;
		focused 			= true;
		secondaryTitle 		= getContext().getString(AppResources.StringIds.registAgreementTitle);
		hasTitle			= false;
		name 				= null;
		clickListener 		= null;
		allowBack 			= false;
		scrollable 			= true;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflater.inflate(AppResources.Layout.registAgreement, null);
	}

	@Override
	protected void bindView(View contentView) {
		agreementView = (TextView) contentView.findViewById(AppResources.Id.agreementText);
		try {
			// On an IOException, the stack trace is printed and the text view keeps its layout
			// default.
			agreementView.setText(readAgreementText());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void updateContent(boolean refresh, int errCode) {
	}
	
	protected String readAgreementText() throws IOException
	{
		Resources resources = getContext().getResources();
		InputStream inputStream = resources.openRawResource(AppResources.RawResources.registAgreement);
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		// The reader wraps the zip stream, so it reads whatever entry getNextEntry last opened;
		// characters are decoded with the platform default charset.
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(zipInputStream)
			);
		ZipEntry zipEntry;
		StringBuffer sBuffer = new StringBuffer();
		while (null != (zipEntry = zipInputStream.getNextEntry()))
		{
			// Entries with other names are skipped; if the file is missing, the loop ends and an
			// empty string is returned.
			if (!zipEntry.getName().equals("nd_regist_agreement.txt"))
				continue;
			
			String line = null;
			while (null != (line = reader.readLine()))
			{
				sBuffer.append(line);
				// Each line gets a '\n' after it, so the text always ends with a newline even if
				// the file did not.
				sBuffer.append('\n');
			}
			// Stops after the matching entry, so no later entry is read.
			break;
		}
		reader.close();
		zipInputStream.close();
		inputStream.close();
		
		return sBuffer.toString();
	}

}
