/*
 * Wraps one record store named RMS that holds string records; openStore must run before any other
 * call and closeStore after, since every method uses the store it sets. Records hold either raw
 * platform-default bytes (addRecord, getRecord) or writeUTF data (putRecordUtf, getRecordUtf). All
 * failures are swallowed, so a failed write does nothing and a failed read returns null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {
	private RecordStore recordStore = null;
	private String storeName = "RMS";	

	public final void openStore() {
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
		} catch (Exception e) {
		}
	}

	public final void closeStore() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public final int addRecord(String s) {
		// Returns the new record id, or 0 if the add threw; in a fresh store ids start at 1.
		int i = 0;
		try {
			byte bytes[] = s.getBytes();
			i = recordStore.addRecord(bytes, 0, bytes.length);
		} catch (Exception exception) {
		}
		return i;
	}

	// Always writes record 2, whatever id is given
	public final void updateRecord(int i, String s) {
		try {
			byte b[] = s.getBytes();
			recordStore.setRecord(2, b, 0, b.length);
		} catch (Exception e) {
		}
	}

	public final String getRecord(int i) {
		String s = null;
		try {
			// The 5-byte buffer is replaced by one of the exact record size when the record is
			// longer, and the returned length bounds the decoded text.
			byte[] bytes = new byte[5];

			if (recordStore.getRecordSize(i) > bytes.length) {
				bytes = new byte[recordStore.getRecordSize(i)];
			}

			int length = recordStore.getRecord(i, bytes, 0);
			s = new String(bytes, 0, length);
		} catch (Exception exception) {
		}

		return s;
	}

	public final void putRecordUtf(int i, String s) {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeUTF(s);
			dataStream.flush();
			byte b[] = byteStream.toByteArray();
			recordStore.setRecord(i, b, 0, b.length);
			byteStream.reset();
			byteStream.close();
		} catch (Exception exception) {
		}
	}

	public final String getRecordUtf(int i) {
		String s = null;

		try {
			byte[] bytes = new byte[5];
			if (recordStore.getRecordSize(i) > bytes.length) {
				bytes = new byte[recordStore.getRecordSize(i)];
			}
			ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
			DataInputStream dataStream = new DataInputStream(byteStream);
			recordStore.getRecord(i, bytes, 0);
			s = dataStream.readUTF();
			byteStream.reset();
			byteStream.close();
		} catch (Exception exception) {
		}
		return s;
	}
}
