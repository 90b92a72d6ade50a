/*
 * Reads NFC tags in reader mode and reports each one as JSON to another component in the same app
 * over a Messenger. onStartCommand stores the event source ID and the default adapter; onCreate
 * binds to the component handling the EXT_EVENT action, and NfcServiceConnection, once connected,
 * checks the adapter and enables reader mode on the activity held by the client proxy.
 * onTagDiscovered reads any NDEF message, appends a message carrying a tag info record, and turns
 * every record into a JSON entry. sendResult delivers the entry with the event source ID as the
 * message's what. onServiceConnected reads the adapter and ID stored by onStartCommand, so a null
 * adapter at that point is reported as missing NFC.
 */
package com.lannenex;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.demo.R;

import records.OptionValidator;

import parser.NdefMessageParser;

import app.core2.ZenlaroClientProxy;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service allowing the app to read NFC tags like an external event.
 * <p/>
 * Interactions with the main application are conducted asynchronously, making use of Messenger to communicate.
 */
public class ReadNfcTagService extends Service implements NfcAdapter.ReaderCallback {
	/**
	 * Action of the Intent bound in onCreate; setPackage restricts the match to this app's own
	 * components.
	 */
	private final String eventAction = "com.zenlaro.client.android.EXT_EVENT";
	private final String logTag = "NfcReader";
	/**
	 * These two codes go into the errorCode field built by sendError.
	 */
	private final String noNfcErrorCode = "404";
	private final String nfcDisabledErrorCode = "403";

	private ServiceConnection connection;
	/**
	 * Messenger for communicating with the client Service.
	 */
	private Messenger clientMessenger = null;
	/**
	 * Records an active binding so onDestroy calls unbindService only once and only when needed.
	 */
	private boolean bound = false;
	/**
	 * Messenger set as reply target of the messages sent by this service.
	 */
	private Messenger localMessenger = null;
	/**
	 * -1 means no ID arrived with the start intent; reader mode is then never enabled. Otherwise
	 * the ID is sent as Message.what.
	 */
	private int eventSourceId = -1;

	/**
	 * Set in onStartCommand; stays null on devices without NFC.
	 */
	private NfcAdapter nfcAdapter;

	@Override
	public void onCreate() {
		super.onCreate();

		connection = new NfcServiceConnection();
		// Used as replyTo on every outgoing message so the client can answer this service.
		localMessenger = new Messenger(new Handler());

		Intent intent = new Intent(eventAction);
		intent.setPackage(getPackageName());

		// BIND_AUTO_CREATE starts the target if it is not running; the result arrives in
		// NfcServiceConnection.
		bindService(intent, connection, BIND_AUTO_CREATE);
	}

	private class NfcServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			clientMessenger = new Messenger(service);
			bound = true;

			// Is NFC supported at all?
			if (nfcAdapter == null) {
				// The error is sent before stopSelf, because clientMessenger is already set and
				// onDestroy will unbind.
				sendError(noNfcErrorCode, getText(R.string.no_nfc).toString());
				stopSelf();
				return;
			}

			if (!nfcAdapter.isEnabled()) {
				sendError(nfcDisabledErrorCode, getText(R.string.nfc_disabled).toString());
				stopSelf();
				return;
			}

			// Reader mode is enabled only when a start intent supplied an event source ID.
			if (nfcAdapter != null && eventSourceId != -1) {
				Bundle options = new Bundle();
				// Delay in milliseconds between the platform's checks that the tag is still in
				// range.
				options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);

				// Enable ReaderMode for all types of card and disable platform sounds
				nfcAdapter.enableReaderMode(ZenlaroClientProxy.getInstance().getActivity(),
						ReadNfcTagService.this,
						NfcAdapter.FLAG_READER_NFC_A |
								NfcAdapter.FLAG_READER_NFC_B |
								NfcAdapter.FLAG_READER_NFC_F |
								NfcAdapter.FLAG_READER_NFC_V |
								NfcAdapter.FLAG_READER_NFC_BARCODE |
								NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
						options);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			clientMessenger = null;
			// The binding stays active until unbindService, so bound is kept.
		}
	}

	@Override
	public void onDestroy() {
		// Reader mode is disabled on the same proxy activity it was enabled on.
		if (nfcAdapter != null)
			nfcAdapter.disableReaderMode(ZenlaroClientProxy.getInstance().getActivity());
		if(bound) {
			unbindService(connection);
			bound = false;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service startable but not bindable.
		return null;
	}

	/**
	 * Reads the event source ID and obtains the default NFC adapter; the service is restarted if it gets killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		readEventSourceId(intent);
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		// After a kill the service is recreated, possibly with a null intent, leaving
		// eventSourceId at -1.
		return START_STICKY;
	}

	@Override
	public void onTagDiscovered(Tag tag) {
		// Always a one-element array whose element is null when the tag holds no readable NDEF
		// message.
		NdefMessage[] existingMessages = readNdefMessages(tag);

		// TNF_UNKNOWN record with an empty type, the tag ID as record ID, and the buildTagInfo
		// text as payload.
		NdefRecord infoRecord = new NdefRecord(NdefRecord.TNF_UNKNOWN, new byte[0], tag.getId(), buildTagInfo(tag).getBytes(Charset.defaultCharset()));
		NdefMessage msg = new NdefMessage(new NdefRecord[]{infoRecord});

		NdefMessage[] ndefMessages;

		// With the one-element array the else branch yields [tag message, info message], so the
		// info message is always last.
		if (existingMessages[0] == null)
			ndefMessages = new NdefMessage[]{msg};
		else {
			ndefMessages = new NdefMessage[existingMessages.length + 1];
			int i = 0;
			for (; i < existingMessages.length; i++) {
				ndefMessages[i] = existingMessages[i];
			}
			ndefMessages[ndefMessages.length - 1] = msg;
		}

		JSONObject json = buildTagJson(ndefMessages);

		sendResult(json);

	}

	/**
	 * Reads the event source ID from the intent's extras; results are sent with this ID.
	 */
	private void readEventSourceId(Intent intent) {
		if (intent == null || intent.getExtras() == null)
			return;

		if (intent.getExtras().containsKey("evtSrcId"))
			eventSourceId = Integer.parseInt(intent.getStringExtra("evtSrcId"));
		else if (intent.getExtras().containsKey("externalEventId")) {
			eventSourceId = Integer.parseInt(intent.getStringExtra("externalEventId"));
		}
	}

	private void sendResult(JSONObject singleBarcode) {
		// Results produced before the connection or after a disconnect are dropped.
		if (clientMessenger == null) {
			return;
		}
		try {
			Bundle data = new Bundle();
			// Send data which may either represent a single nfcdata type or
			// another JSONObject containing multiple data types.
			data.putString("JSON", singleBarcode.toString());
			Message msg = Message.obtain();
			// Set the eventsource ID as what.
			msg.what = eventSourceId;
			long time = System.currentTimeMillis();
			// The cast keeps only the low 32 bits of the clock, so arg1 wraps and can be negative.
			int timeMillis = (int) time;
			msg.arg1 = timeMillis;
			msg.arg2 = 0;
			msg.replyTo = localMessenger;
			msg.setData(data);
			// A failure to deliver, for example a dead client, is caught and logged below.
			clientMessenger.send(msg);
		} catch (Exception e) {
			Log.e(logTag, "Exception: " + Log.getStackTraceString(e));
		}
	}

	/**
	 * Each message is parsed into records, each record builds a view, and the view's tag object
	 * becomes a JSON value. Keys come from one counter across all messages: messages with 2 and 1
	 * records give keys "0", "1" and "2".
	 */
	JSONObject buildTagJson(NdefMessage[] msgs) {
		JSONObject allBarcodes = new JSONObject();
		if (msgs == null || msgs.length == 0)
			return allBarcodes;

		// The container is never attached to a window; it only serves as the parent for building
		// the views.
		LayoutInflater inflater = LayoutInflater.from(this);

		LinearLayout records = new LinearLayout(this);

		int id = 0;

		for (int i = 0; i < msgs.length; i++) {

			List<OptionValidator> recordList = NdefMessageParser.parse(msgs[i]);
			final int size = recordList.size();
			for (int j = 0; j < size; j++) {

				OptionValidator record = recordList.get(j);

				Activity activity = ZenlaroClientProxy.getInstance().getActivity();

				View recordView = record.getView(activity, inflater, records, j);
				records.addView(recordView, j);

				View divider = inflater.inflate(R.layout.tag_divider, records, false);
				records.addView(divider, j + 1);

				try {
					// If the view's tag is null, org.json's put removes the key instead of adding
					// one, and id still advances, leaving a gap.
					allBarcodes.put(String.valueOf(id), recordView.getTag());
					id++;
				} catch (JSONException e) {
					Log.e(logTag, "Exception: " + Log.getStackTraceString(e));
				}
			}
		}

		return allBarcodes;
	}

	/**
	 * Interprets the tag ID as an unsigned number with the first byte as the least significant one.
	 */
	private long tagIdToDecimal(byte[] id) {
		// First byte least significant: {0x01, 0x02} gives 1 + 2*256 = 513.
		long result = 0;
		long factor = 1;
		for (int i = 0; i < id.length; ++i) {
			long value = id[i] & 0xffl;
			result += value * factor;
			factor *= 256l;
		}
		return result;
	}

	/**
	 * Stored byte order, two digits per byte, spaces between: {0x0a, 0xff} gives "0a ff".
	 */
	private String tagIdToHex(byte[] id) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < id.length; ++i) {
			if (i > 0) {
				sb.append(" ");
			}

			int b = id[i] & 0xff;
			if (b < 0x10)
				sb.append('0');
			sb.append(Integer.toHexString(b));
		}
		return sb.toString();
	}

	/**
	 * Last byte first: {0x0a, 0xff} gives "ff 0a".
	 */
	private String tagIdToReversedHex(byte[] id) {
		StringBuilder sb = new StringBuilder();
		for (int i = id.length - 1; i >= 0; --i) {
			int value = id[i] & 0xff;
			if (value < 0x10)
				sb.append('0');
			sb.append(Integer.toHexString(value));
			if (i > 0) {
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	/**
	 * Last byte least significant: {0x01, 0x02} gives 1*256 + 2 = 258.
	 */
	private long tagIdToReversedDecimal(byte[] id) {
		long result = 0;
		long factor = 1;
		for (int i = id.length - 1; i >= 0; --i) {
			long value = id[i] & 0xffl;
			result += value * factor;
			factor *= 256l;
		}
		return result;
	}

	private String buildTagInfo(Tag tag) {
		StringBuilder sb = new StringBuilder();
		byte[] id = tag.getId();
		// tagIdToReversedHex prints the most significant byte of the tagIdToDecimal value first,
		// so this line and the "(dec)" line show the same number.
		sb.append("Tag ID (hex): ").append(tagIdToReversedHex(id)).append("\n");
		sb.append("Tag ID (reversed hex): ").append(tagIdToHex(id)).append('\n');
		sb.append("Tag ID (dec): ").append(tagIdToDecimal(id)).append("\n");
		sb.append("ID (reversed): ").append(tagIdToReversedDecimal(id)).append("\n");
		sb.append("Technologies: ");
		for (String tech : tag.getTechList()) {
			// Strips the package prefix, so "android.nfc.tech.NfcA" becomes "NfcA".
			sb.append(tech.substring("android.nfc.tech.".length()));
			sb.append(", ");
		}
		// Removes the two-character separator left after the last technology.
		sb.delete(sb.length() - 2, sb.length());
		for (String tech : tag.getTechList()) {
			if (tech.equals(MifareClassic.class.getName())) {
				sb.append('\n');
				String type = "Unknown";
				// Type, size, sector and block counts are read without connect, so close is called
				// on an unconnected object.
				MifareClassic mifareTag = MifareClassic.get(tag);
				switch (mifareTag.getType()) {
					case MifareClassic.TYPE_CLASSIC:
						type = "Classic";
						break;
					case MifareClassic.TYPE_PLUS:
						type = "Plus";
						break;
					case MifareClassic.TYPE_PRO:
						type = "Pro";
						break;
				}
				sb.append("Mifare Classic type: ");
				sb.append(type);
				sb.append('\n');

				sb.append("Mifare size: ");
				sb.append(mifareTag.getSize() + " bytes");
				sb.append('\n');

				sb.append("Mifare sectors: ");
				sb.append(mifareTag.getSectorCount());
				sb.append('\n');

				sb.append("Mifare blocks: ");
				sb.append(mifareTag.getBlockCount());

				try {
					mifareTag.close();
				} catch (IOException e) {
					Log.e(logTag, "(TagViewer), mifareTag.close() failed", e);
				}
			}

			if (tech.equals(MifareUltralight.class.getName())) {
				sb.append('\n');
				MifareUltralight mifareUlTag = MifareUltralight.get(tag);
				String type = "Unknown";
				switch (mifareUlTag.getType()) {
					case MifareUltralight.TYPE_ULTRALIGHT:
						type = "Ultralight";
						break;
					case MifareUltralight.TYPE_ULTRALIGHT_C:
						type = "Ultralight C";
						break;
				}
				sb.append("Mifare Ultralight type: ");
				sb.append(type);

				try {
					mifareUlTag.close();
				} catch (IOException e) {
					Log.e(logTag, "mifareUlTag.close() failed", e);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Sends an error code and message as the result.
	 */
	void sendError(String errorCode, String errorMessage) {
		// Goes through sendResult, so an error is only delivered once clientMessenger is set.
		try {
			JSONObject singleBarcode = new JSONObject();
			singleBarcode.put("errorCode", errorCode);
			singleBarcode.put("errorMessage", errorMessage);
			sendResult(singleBarcode);
		} catch (JSONException e) {
			Log.e(logTag, "Exception: " + Log.getStackTraceString(e));

		}
	}

	private NdefMessage[] readNdefMessages(Tag tag) {

		NdefMessage[] ndefMessages = new NdefMessage[1];
		Ndef ndef = Ndef.get(tag);

		if (ndef != null) {
			// A cached message from discovery avoids I/O; the tag is connected only when no
			// message is cached.
			NdefMessage ndefMsg = ndef.getCachedNdefMessage();

			if (ndefMsg == null) {
				try {
					ndef.connect();
					ndefMsg = ndef.getNdefMessage();
				} catch (FormatException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Stays null if connecting or parsing failed; the exceptions are only printed.
			ndefMessages[0] = ndefMsg;
		}

		// close runs whether or not connect was called.
		if (ndef != null) {
			try {
				ndef.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ndefMessages;
	}
}
