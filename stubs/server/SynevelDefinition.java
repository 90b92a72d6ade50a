package server;

import app.codec2.Codec;
import app.crypto.Cipher;
import app.synevel.AnswerItem;
import app.synevel.AnswerRecord;
import app.synevel.Question;
import app.synevel.QuestionRestriction;
import app.synevel.Synevel;
import app.synevel.Validation;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Part of the sync-server stand-in ({@link SyncServer}): one synevel read from a plain definition
 * file synevels/&lt;id&gt;.properties and turned into the project's own {@link Synevel} and
 * {@link Question} objects, encoded by their encode/serialize with cipher type 0 (no encryption).
 * <pre>
 * name=Customer visit            menu label
 * namespace=#visit               the namespace of its script variables (short name; default: name);
 *                                a script names it without the "#"
 * questions=1,2                  question numbers, in order
 * uploadPriority=0               the upload priority of its replies (size field; DataAccessManager: nnum)
 * q1.type=...                    question type code
 * q1.title=... q1.text=... q1.hint=...
 * q1.timeout=...                seconds until the screen goes on by itself (default 0: never)
 * q1.flags=...                  the question's flag bits (1 random order / row selection, 2 ordered /
 *                                a table's search row, 4 randomized choices, 8 timer)
 * q1.navigation=1               navigation type: following questions of the same type share a page
 * q1.jumpType=1                 its jump type; not 0: an external event (249) reaches its answers
 * q1.displayMode=1              its place on that page: row (low 4 bits), column (high 4 bits)
 * q1.maxCode=1                  its weight on that page (the page's groups share its height by it)
 * q1.layout=1                   its width on that page (low 4 bits: the page's cells share the width by it)
 * titleScript=... visibleScript=...   MEL byte code, hex: menu title (extraA), visibility (extraD)
 * subtitleScript=... categoryScript=... codeScript=... summaryScript=...   MEL byte code, hex,
 *                                run for its menu entry: subtext (extraB; default: text), kind, the
 *                                icon (extraC; default: category), code, the sort order, higher
 *                                first (extraE, a short; default: the key), spoken name (trailer)
 * initScript=...                MEL byte code, hex: run at each start-up of the client (extraG)
 * menu=Stock/Shelves            the menu folders it is listed in, top down (default: none)
 * hotkey=S                      the main menu's hotkey: the key that opens it (default: none)
 * timeout=30                    a timed synevel: the main menu starts it by itself after that
 *                                many seconds (again each time; default 0: never)
 * wait=5                        held back for two rounds of a sync: the first ends with sync needed
 *                                (76), the second with a server wait of that many seconds (16, its
 *                                "%num%" counting down) and sync needed; the third sends it
 *                                (SyncProtocol; default 0: sent at once)
 * visible=false                  without a visibleScript: hidden from the menu (hasEffect), else shown
 * startScript=...               MEL byte code, hex: run when a run of the synevel starts (extraH)
 * deleteScript=...              MEL byte code, hex: run when the server deletes the synevel (extraF)
 * receiveScript=...             MEL byte code, hex: run once when the client receives the synevel
 *                                (extraBytes), e.g. customizing ids set by statement 62
 * q1.enter=/exit=/leave=/enable=/expression=/jump=/answer=/cache=   MEL byte code, hex
 * q1.validations=1              validation positions; q1.v1.cond=... (MEL, hex: the message shows
 *                                when it is true) q1.v1.text=... q1.v1.type=0 (warning) / 1 (error)
 *                                q1.v1.back=true (also when leaving back)
 * q1.answers=1,2                 answer ids
 * q1.a1.text=...  q1.a1.type=... (attribute type)  q1.a1.next=... (next question, -1 ends)
 *                                (%SERVER% in a text: this server's http://127.0.0.1:port)
 * q1.a1.key=... (client key)  q1.a1.value=... (predefined value)
 * q1.a1.hotkey=7                the answer's hotkey: an external event of that id (249) answers it
 * q1.a1.width=-1                a table column's width (0 hidden, -1/-2 auto, n characters)
 * q1.a1.searchable=true         a table column the search row filters by
 * q1.a1.sortable=true           a table column its header sorts by (with searchable, question flag 4)
 * q1.a1.colIndex=1              a table cell's column (0 first)
 * q1.a1.group=1                 the answer's group (a menu's or a form's group of answers; default 0):
 *                                a menu's group header is an answer of type 33 with the group's key,
 *                                its items (type 68) have the same key and follow it
 * q1.a1.readOnly=true           a fixed answer: a reply on it selects it (an image spots 2 question's spot,
 *                                a table's row: a row of 9, 16, 36 or 37 is selected, and sent, only
 *                                through a read-only select answer, type 32 with the row's key)
 * q1.a1.chart= .column= .axis= .xAxis= .yAxis=   a chart answer's ids (chart questions, type 38)
 * q1.a1.items=R:Red,G:Green    the answer's items, key:text pairs (a form's dropdown, radio or choice
 *                                field offers their texts; its reply is the chosen item's key)
 * q1.a1.fillColor=#FF8800       the answer's fill colour, RGB (a chart's background, a pie slice's colour)
 * q1.a1.picture=pictures/spots.png   the answer's picture (its raw bytes): a file of the folder
 *                                (e.g. an image spots question's background)
 * </pre>
 * The key that tells the client a synevel changed is the file's modification time.
 */
public class SynevelDefinition {

    final int id;
    final long key;
    final Properties p;
    /** The folder the synevels/ folder is in: answer pictures are named relative to it. */
    final File folder;

    SynevelDefinition(int id, long key, Properties p, File folder) {
        this.id = id;
        this.key = key;
        this.p = p;
        this.folder = folder;
    }

    static Map<Integer, SynevelDefinition> readAll(File dir) throws Exception {
        Map<Integer, SynevelDefinition> all = new TreeMap<>();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".properties"));
        if (files == null) return all;
        for (File f : files) {
            int id = Integer.parseInt(f.getName().replace(".properties", ""));
            all.put(id, new SynevelDefinition(id, f.lastModified(), load(f), dir.getParentFile()));
        }
        return all;
    }

    static Properties load(File f) throws java.io.IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    /** The distinct parts before the first '.' of the keys that have one, in file-name order. */
    static Set<String> prefixes(Properties p) {
        Set<String> keys = new LinkedHashSet<>();
        for (String k : new java.util.TreeSet<>(p.stringPropertyNames())) {
            if (k.indexOf('.') > 0) keys.add(k.substring(0, k.indexOf('.')));
        }
        return keys;
    }

    static byte[] utf8(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] hex(String s) {
        if (s == null) return null;
        s = s.replaceAll("\\s", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static short[] numbers(String list) {
        if (list == null || list.trim().isEmpty()) return new short[0];
        String[] parts = list.split(",");
        short[] n = new short[parts.length];
        for (int i = 0; i < parts.length; i++) n[i] = Short.parseShort(parts[i].trim());
        return n;
    }

    byte num(String name, int def) {
        String v = p.getProperty(name);
        return v == null ? (byte) def : (byte) Integer.parseInt(v.trim());
    }

    /** Null when not set. */
    Byte optional(String name) {
        String v = p.getProperty(name);
        return v == null ? null : Byte.valueOf((byte) Integer.parseInt(v.trim()));
    }

    Synevel toSynevel(Codec codec) throws Exception {
        String name = p.getProperty("name", "Synevel " + id);
        byte[] label = utf8(name);
        short[] questions = numbers(p.getProperty("questions"));
        // The menu folders the synevel is listed in, one per level (the category tree's sub keys).
        String menu = p.getProperty("menu", "").trim();
        String[] folders = menu.isEmpty() ? new String[0] : menu.split("/");
        byte[][] folderKeys = new byte[folders.length][];
        byte[][] none = new byte[folders.length][];
        String[] noNames = new String[folders.length];
        for (int i = 0; i < folders.length; i++) {
            folderKeys[i] = utf8(folders[i]);
            none[i] = new byte[0];
            noNames[i] = "";
        }
        final short timeout = Short.parseShort(p.getProperty("timeout", "0").trim());
        // The revision field holds the question a run starts with.
        Synevel s = new Synevel(id, key, questions.length > 0 ? questions[0] : (short) 1, 0, key, (short) num("uploadPriority", 0),
                (byte) 0, false, label, utf8(p.getProperty("text", name)), hex(p.getProperty("titleScript")), hex(p.getProperty("subtitleScript")), num("category", 0),
                utf8(p.getProperty("hotkey", "")), hex(p.getProperty("categoryScript")), folderKeys, none, new byte[folders.length], none, new byte[folders.length], new byte[folders.length],
                none, noNames, new boolean[folders.length], num("priority", 0), (byte) 0,
                utf8(p.getProperty("summary", name)), new byte[0], (byte) 0, new byte[0], new byte[0],
                !"false".equals(p.getProperty("visible")),
                p.getProperty("namespace", name), hex(p.getProperty("visibleScript")), hex(p.getProperty("codeScript")), hex(p.getProperty("receiveScript", "")), hex(p.getProperty("deleteScript")), hex(p.getProperty("initScript")), hex(p.getProperty("startScript")), true, null, new long[0], new String[0], null,
                new long[0], false, new String[0], new byte[0][], new byte[0][], null, hex(p.getProperty("summaryScript", "")), false) {
            {
                // the field the constructor leaves out: seconds until the main menu starts it
                recordLength = timeout;
            }
        };
        s.encode(codec);
        return s;
    }

    List<Question> toQuestions(Codec codec) throws Exception {
        List<Question> list = new ArrayList<>();
        short[] nums = numbers(p.getProperty("questions"));
        for (int i = 0; i < nums.length; i++) {
            // The client reads the question's position as its timeout: seconds after which the
            // screen goes on by itself (MultiScreenQuestionState, event 230); 0 for none.
            DefQuestion q = new DefQuestion(this, "q" + nums[i] + ".", nums[i], (short) num("q" + nums[i] + ".timeout", 0));
            q.serialize(codec, SyncProtocol.plainCipher(), new byte[0]);
            list.add(q);
        }
        return list;
    }

    static class DefQuestion extends Question {
        DefQuestion(SynevelDefinition d, String pre, short number, short position) throws java.io.IOException {
            Properties p = d.p;
            questionNumber = number;
            questionType = d.num(pre + "type", 0);
            navigation = d.num(pre + "navigation", 0);
            jumpType = d.num(pre + "jumpType", 0);
            displayMode = d.num(pre + "displayMode", 0);
            layout = d.num(pre + "layout", 0);
            title = p.getProperty(pre + "title", "");
            text = p.getProperty(pre + "text", "");
            hint = p.getProperty(pre + "hint");
            keyBytes = new byte[0];
            this.position = position;
            bitFlags = d.num(pre + "flags", 0);
            maxCode = d.optional(pre + "maxCode");
            defaultPoints = -1;
            scoreMode = -1;
            scoreType = -1;
            enableBytes = hex(p.getProperty(pre + "enable"));
            enterBytes = hex(p.getProperty(pre + "enter"));
            exitBytes = hex(p.getProperty(pre + "exit"));
            leaveBytes = hex(p.getProperty(pre + "leave"));
            expressionBytes = hex(p.getProperty(pre + "expression"));
            jumpBytes = hex(p.getProperty(pre + "jump"));
            answerBytes = hex(p.getProperty(pre + "answer"));
            cacheBytes = hex(p.getProperty(pre + "cache"));
            choicesA = new Byte[4];
            choicesB = new Byte[4];
            choicesC = new Byte[4];
            choicesD = new Byte[4];
            choicesE = new Byte[4];
            restrictions = new QuestionRestriction[0];
            short[] vs = numbers(p.getProperty(pre + "validations"));
            validations = new Validation[vs.length];
            for (int i = 0; i < vs.length; i++) {
                validations[i] = new DefValidation(d, pre + "v" + vs[i] + ".", vs[i]);
            }
            short[] ids = numbers(p.getProperty(pre + "answers"));
            answers = new AnswerRecord[ids.length];
            for (int i = 0; i < ids.length; i++) {
                answers[i] = new DefAnswer(d, pre + "a" + ids[i] + ".", ids[i], (short) i);
            }
            groupCount = ids.length;
        }
    }

    static class DefValidation extends Validation {
        DefValidation(SynevelDefinition d, String pre, short position) {
            pos = position;
            cond = hex(d.p.getProperty(pre + "cond"));
            data = new byte[0];
            text = d.p.getProperty(pre + "text", "");
            type = d.num(pre + "type", 0);
            back = Boolean.parseBoolean(d.p.getProperty(pre + "back", "false"));
        }
    }

    static class DefAnswer extends AnswerRecord {
        DefAnswer(SynevelDefinition d, String pre, short answerId, short position) throws java.io.IOException {
            Properties p = d.p;
            this.answerId = answerId;
            this.position = position;
            answerText = p.getProperty(pre + "text", "");
            if (answerText.contains("%SERVER%")) answerText = answerText.replace("%SERVER%", SyncServer.getBaseUrl());
            clientKey = p.getProperty(pre + "key");
            hotkey = p.getProperty(pre + "hotkey");
            predefinedValue = p.getProperty(pre + "value");
            attributeType = d.num(pre + "type", 0);
            colWidth = d.num(pre + "width", 0);
            colSearchable = Boolean.parseBoolean(p.getProperty(pre + "searchable", "false"));
            colSortable = Boolean.parseBoolean(p.getProperty(pre + "sortable", "false"));
            colIndex = d.num(pre + "colIndex", 0);
            groupId = d.num(pre + "group", 0);
            readOnly = Boolean.parseBoolean(p.getProperty(pre + "readOnly", "false"));
            chartId = d.optional(pre + "chart");
            dataColumnId = d.optional(pre + "column");
            axisId = d.optional(pre + "axis");
            xAxisId = d.optional(pre + "xAxis");
            yAxisId = d.optional(pre + "yAxis");
            String fill = p.getProperty(pre + "fillColor");
            fillColor = fill == null ? null : Integer.valueOf(fill.trim().replace("#", ""), 16);
            String next = p.getProperty(pre + "next");
            nextQuestionNo = next == null ? -1 : Short.parseShort(next.trim());
            String picture = p.getProperty(pre + "picture");
            rawBytes = picture == null ? null : java.nio.file.Files.readAllBytes(new File(d.folder, picture.trim()).toPath());
            String itemList = p.getProperty(pre + "items", "").trim();
            String[] pairs = itemList.isEmpty() ? new String[0] : itemList.split(",");
            items = new AnswerItem[pairs.length];
            for (int i = 0; i < pairs.length; i++) {
                String[] kv = pairs[i].trim().split(":", 2);
                items[i] = new AnswerItem(kv[0], kv.length > 1 ? kv[1] : kv[0], false, null, false);
            }
            marginValues = new Byte[4];
            marginValues2 = new Byte[4];
        }
    }
}
