import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

/**
 * Does the network work off the UI thread: reads the remaining count, posts the message, shows the
 * result, then refreshes the ticker.
 */
final class SmsSendThread extends Thread {
	private SmsMidlet midlet;

	SmsSendThread(SmsMidlet midlet) {
            this.midlet = midlet;
	}

	public final void run() {
                // An earlier send's result must not be shown for this one.
                midlet.resultForm = null;
		try {                    
			HttpConnection httpConnection;
			InputStream inputStream;
			int nextByte;
                        midlet.url = midlet.baseUrl
                                + "wap.viettelmobile.com.vn"
                                + midlet.urlSlash
                                + "wp/vi/tai-khoan/0/0/gui-tin-nhan-sms.htm";
                        
			// The last argument asks for timeout exceptions.
			httpConnection = (HttpConnection) Connector.open(midlet.url, Connector.READ_WRITE, true);

                        inputStream = httpConnection.openInputStream();
			StringBuffer responseString = new StringBuffer();

			while ((nextByte = inputStream.read()) != -1) {
				
                            // Each byte is widened to one char. That is enough for the ASCII
                            // markers searched below.
                            responseString.append((char) nextByte);//add byte to string buffer, one byte at a time
			}//now all the stream has been dumped to responseString

			inputStream.close();
			httpConnection.close();

			midlet.tickerText = new String(responseString);

                        // The remaining free message count sits after the second "n " following "(B"
                        int location1, location2, location3, location4;
                        // If a marker is missing, indexOf gives -1 and substring or the later
                        // parse throws. The catch then skips the POST and everything after it.
                        location1 = midlet.tickerText.indexOf("(B");
                        location2 = midlet.tickerText.indexOf("n ", location1);
                        location3 = midlet.tickerText.indexOf("n ", location2 + 2);
                        location4 = midlet.tickerText.indexOf(" tin ", location3);
                        // For "(B.. n x n 7 tin ", location3 + 2 points at "7" and location4 at
                        // the space before "tin", giving "7".
                        midlet.remainingCount = midlet.tickerText.substring(location3 + 2, location4);

			// Send the message as a form POST
			httpConnection = (HttpConnection) Connector.open(midlet.url, Connector.READ_WRITE, true);
			String requestParams = "idIsCharge=0" +
					"&idMsisdn=" + urlEncode(midlet.phone) +
					"&idContent=" + urlEncode(midlet.message) +
					"&submit=" + urlEncode("Gửi tin nhắn");
			byte[] requestBody = requestParams.getBytes("UTF-8");

			httpConnection.setRequestMethod(HttpConnection.POST);
			
			httpConnection.setRequestProperty("User-Agent", "Opera/9.0");
			httpConnection.setRequestProperty("Content-Language", "vi-VN");
			httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// The request goes out only when its response code is asked for; any code but 200 OK is
			// a failed send. The body is not read.
			OutputStream requestStream = httpConnection.openOutputStream();
			requestStream.write(requestBody);
			requestStream.close();
			int responseCode = httpConnection.getResponseCode();
			httpConnection.close();
			if (responseCode != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + responseCode);
			}

			midlet.resultForm = new Form("K\u00ea\u0301t qua\u0309");
			// The count shown is one less than the fetched number, counting the message just sent:
			// a fetched " 7" shows 6.
			midlet.resultForm.append("Ba\u0323n co\u0300n " + String.valueOf(Integer.parseInt(midlet.remainingCount.trim()) - 1) + " tin nh\u0103\u0301n mi\u00ea\u0303n phi\u0301\n");
			midlet.resultForm.addCommand(midlet.backCommand);
			midlet.resultForm.append("\u0110a\u0303 g\u01b0\u0309i tin nh\u0103\u0301n t\u01a1\u0301i s\u00f4\u0301 \u0111i\u00ea\u0323n thoa\u0323i :" + midlet.phone + "\n");
			midlet.resultForm.append(" v\u01a1\u0301i n\u00f4\u0323i dung :" + midlet.message + ";\n");
			midlet.resultForm.addCommand(midlet.infoCommand);
			// With the midlet as listener, Back on this form returns to mainForm.
			midlet.resultForm.setCommandListener(midlet);
			Display.getDisplay(midlet).setCurrent(midlet.resultForm);

			// Fetch the new ticker text
                        midlet.url = midlet.baseUrl
                                + "updates.example"
                                + midlet.urlSlash
                                + "tk.php";

			httpConnection = (HttpConnection) Connector.open(midlet.url, Connector.READ_WRITE, true);

			inputStream = httpConnection.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] data = new byte[512];
			int len = 0;
			while (-1 != (len = inputStream.read(data))) {
				out.write(data, 0, len);
			}

			inputStream.close();
			httpConnection.close();

			midlet.tickerText = new String(out.toByteArray(), "UTF-8");
			// Responses longer than 500 characters are replaced by the default ticker text.
			if (midlet.tickerText == null || midlet.tickerText.length() > 500) {
				midlet.tickerText = "tips.example : lu\u00f4n c\u00e2\u0323p nh\u00e2\u0323t nh\u01b0\u0303ng thu\u0309 thu\u00e2\u0323t hay , m\u01a1\u0300i ba\u0323n ghe\u0301 th\u0103m tips.example";

			}

			midlet.store.openStore();
			// Stored as record 4 so the next start shows this ticker.
			midlet.store.putRecordUtf(4, midlet.tickerText);
			midlet.store.closeStore();

			midlet.mainForm.setTicker(new Ticker(midlet.tickerText));
		} catch (Exception e) {
			// Without this send's result form the message was not sent: the status line says so.
			if (midlet.resultForm == null) {
				midlet.mainForm.set(4, new StringItem(null, "Kh\u00f4ng g\u01b0\u0309i \u0111\u01b0\u01a1\u0323c tin nh\u0103\u0301n"));
			}
		}

		// Runs whether or not the steps above succeeded; after a failed send the main form stays.
		// Clearing running stops the LoadingItem thread after its current sleep.
		midlet.display.setCurrent(midlet.resultForm != null ? midlet.resultForm : midlet.mainForm);
		midlet.loadingItem.running = false;
	}

	// Percent-encodes the UTF-8 bytes of a form value, keeping letters, digits and "-_.*" as they are.
	private static String urlEncode(String value) throws IOException {
		byte[] bytes = value.getBytes("UTF-8");
		StringBuffer encoded = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0) {
				encoded.append((char) b);
			} else {
				encoded.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return encoded.toString();
	}
}
