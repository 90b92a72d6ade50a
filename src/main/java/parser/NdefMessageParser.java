package parser;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import records.OptionValidator;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns the records of an NDEF message into views: well-known text records show their text,
 * URI records their URI, any other record its payload read in the default charset.
 */
public class NdefMessageParser {

    public static List<OptionValidator> parse(NdefMessage message) {
        List<OptionValidator> records = new ArrayList<OptionValidator>();
        for (NdefRecord record : message.getRecords()) {
            records.add(new TextRecord(readValue(record)));
        }
        return records;
    }

    private static String readValue(NdefRecord record) {
        byte[] payload = record.getPayload();
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)
                && payload.length > 0) {
            // status byte: bit 7 = UTF-16, bits 0-5 = length of the language code that follows
            int status = payload[0] & 0xff;
            int languageLength = Math.min(status & 0x3f, payload.length - 1);
            Charset charset = Charset.forName((status & 0x80) == 0 ? "UTF-8" : "UTF-16");
            return new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset);
        }
        if (record.toUri() != null) {
            return record.toUri().toString();
        }
        return new String(payload, Charset.defaultCharset());
    }

    private static class TextRecord implements OptionValidator {
        private final String text;

        TextRecord(String text) {
            this.text = text;
        }

        @Override
        public View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset) {
            TextView view = new TextView(activity);
            view.setText(text);
            view.setTag(text);
            return view;
        }
    }
}
