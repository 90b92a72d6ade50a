/*
 * Round-trips reply sets through the record store. It clears stored ids, then for each message
 * number -2 to 1 writes one Synevel entry and four reply sets of fifteen replies each. It reads
 * every set back by message number and count, checking header fields and that each reply's number,
 * part number, date and parameters are among the expected values. Write and read paths share the
 * same arithmetic helpers, so changing one side alone breaks the checks. It ends by removing every
 * id and requiring both id and entry lists to be empty.
 */
package rms.test;

import app.codec2.Codec;
import app.codec2.IdentityCodec;
import app.synevel.Synevel;
import app.synevel.Reply;
import app.synevel.ReplyItem;
import app.synevel.ReplySet;
import app.store4.CachedRecordStore;
import app.store4.ConnectionStore;
import app.util.DataUtils;
import app.util.StringUtil;
import services.ServiceLocator;

import java.lang.reflect.Array;
import java.util.Date;

public class ReplySetTest {
  /**
   * Assigned in runReplySetTest and read by writeQuestions for the compression codec, so writes
   * must happen after that assignment.
   */
  private ServiceLocator app;

  /**
   * Used both to build each ReplySet and to decode its body on read.
   */
  private final static Codec defaultEncoder = new IdentityCodec();

  private CachedRecordStore store;

  /**
   * Builds one Synevel from fixed values and byte strings keyed by id and passes it to the store;
   * the returned object is closed at once.
   */
  private void writeReply(int id) throws Exception {
    byte[] bLink = new byte[]{6};
    byte[] bName = StringUtil.getUtf8Bytes(keyWithIndex("name", id));

    byte[] bCategory = StringUtil.getUtf8Bytes(keyWithIndex("category", id));
    StringUtil.getUtf8Bytes(keyWithIndex("voiceCommand", id));
    byte[] bQuickLaunch = StringUtil.getUtf8Bytes(keyWithIndex("QuickLaunch", id));
    byte[][] bVariable9 = new byte[][]{bCategory};
    byte[] bVariable10 = new byte[]{0};
    byte[] bVariable11 = new byte[]{0};
    byte[][] bVariable12 = new byte[][]{bQuickLaunch};
    String[] iVariable13 = new String[]{null};
    boolean[] bVariable15 = new boolean[]{false};
    byte[] bVariable18 = StringUtil.getUtf8Bytes(keyWithIndex("nameQuickLaunch", id));
    // Java's remainder keeps the sign, so ids -2, -1, 0 and 1 give -2, -1, 0 and 1 here; likewise
    // (id % 2) == 0 below is true only for -2 and 0.
    byte bVariable19 = (byte)(id % 4);
    byte[] bVariable21 = StringUtil.getUtf8Bytes(keyWithIndex("filterValue", id));
    String iVariable24 = keyWithIndex("namespace",id);
    byte[] bV1 = singleByte(6);
    byte[] bV2 = singleByte(7);
    byte[] bV3 = singleByte(8);
    byte[] bV4 = singleByte(9);
    byte[] bV6 = singleByte(10);
    byte[] bV7 = singleByte(11);
    byte[] bV8 = singleByte(12);
    byte[] bV9 = singleByte(13);
    byte[] bV10 =singleByte(14);
    String iV11 = keyWithIndex("voiceCommand", id);
    byte[] bV12 = singleByte(15);

    Synevel m = new Synevel(
        id,
        0L,
        (short)3,
        2,
        4L,
        (short)4,
        (byte)0,
        true,
        bName,
        bName,
        bV1,
        bV2,
        (byte)5,
        null,
        bV3,
        bVariable9,
        bVariable9,
        bLink,
        null,
        bVariable10,
        bVariable11,
        bVariable12,
        iVariable13,
        bVariable15,
        (byte)0,
        (byte)0,

        bVariable18,
        bVariable21,

        bVariable19,
        null,
        null,
        (id % 2) == 0, iVariable24,
        bV4,
        bV6,
        bV7,
        bV8,
        bV9,
        bV10,
        false,
        null, null, null, null, null,
        false,
        null, null, null,
        iV11, bV12, false);
    store.getEntryStore(m).close();
  }

  /**
   * Builds the header of set (msgNum, msgCounter) from the helpers, then writes its questions into
   * the ConnectionStore returned for it. For example, msgNum -2 and msgCounter 0 give count 979,
   * qCountNorm 1769, qCountAbs 769, qCountBase 69 and part number -1.
   */
  private void writeReplySet(int msgNum, int msgCounter) throws Exception {
    short count = count(msgNum, msgCounter);
    short qCountNorm = qCountNorm(msgNum, msgCounter);
    short qCountAbs = qCountAbs(msgNum, msgCounter);
    short previousQNum = previousQNum(msgNum, msgCounter);
    short qCountBase = qCountBase(msgNum, msgCounter);
    ReplySet m = new ReplySet(
      defaultEncoder,
      msgNum,
      (short)0,
      count,
      qCountBase,
      new Date(0),
      0,
      0,
      new byte[64][],
      null,
      (byte)0,
      null
    );
    // These setters carry the values the read path checks: question number j, flag 1, part number
    // j-1 and both question counts.
    m.setQuestionNumber((short)msgCounter);
    m.setFlags((byte)1);
    m.setPartNumber(previousQNum);
    m.setQuestionCtn(qCountNorm);
    m.setQuestionCta(qCountAbs);

    ConnectionStore r = store.getRecordStore(m);
    writeQuestions(r, msgNum, msgCounter, qCountNorm, qCountAbs);
  }
  
  private static boolean containsString(String[] values, String value) {
    for (int i = 0; i < values.length; i++) {
      if (values[i].equals(value))
        return true;
    }
    return false;
  }
  
  private static boolean containsShort(short[] values, short value) {
    for (int i = 0; i < values.length; i++) {
      if (values[i] == value)
        return true;
    }
    return false;
  }
  
  /**
   * Returns true when some expected row agrees with off at every one of the 64 slots where both
   * are non-null. A null on either side counts as agreement, and an empty on gives false. Every
   * row and off need at least 64 slots.
   */
  private static boolean paramsMatch(byte[][][] on, byte[][] off) {
    for (int i = 0; i < on.length; i++) {
      boolean found = true;
      for (int j = 0; j < 64; j++) {
        if (on[i][j] == null || off[j] == null)
          continue;
        if (!DataUtils.bytesEqual(on[i][j], off[j])) {
          found = false;
          break;
        }
      }
      if (found)
        return true;
    }
    return false;
  }
  
  /**
   * Encodes the indices as milliseconds, e.g. (-2, 3, 1) gives -20000+300+1 = -19699, which is
   * unique across the index ranges used here.
   */
  private Date changeDate(int i, int j, int k) {
    return new Date(i * 10000L + j * 100L + k);
  }
  
  private String replyName(int i, int j, int k, int l) {
    return "Reply_M" + i + "_S" + j + "_R" + k + "_C" + l;
  }
  
  private static String keyWithIndex(String k, int i) {
    return k + Long.toString(i);
  }
  
  private void clearMuids() throws Exception {
    int[] muids = store.decodeInts(null);
    for (int i = 0; i < muids.length; i++)
      store.selectId(muids[i]);
  }
  
  private void clearRuids() throws Exception {
    int[] runids = store.decodeInts(null);
    for (int i = 0; i < runids.length; i++)
      store.removeId(runids[i]);
  }

  /**
   * Message numbers -2 to 1 times four counters give the 16 reply sets that the later count check
   * expects.
   */
  private void writeAll() throws Exception {
    for (int i = -2; i < 2; i++) {
      writeReply(i);
      writeReplySetRow(i);
    }
  }

  /**
   * Inserts k+1 replies for each k = 0..4, 15 in all, each tagged with its set's question counts;
   * reply l carries "param_"+l in parameter slot 0 only.
   */
  private void writeQuestions(ConnectionStore r, int i, int j, short qCountNorm, short qCountAbs) throws Exception {
    for (int k = 0; k < 5; k++) {
      for (int l = 0; l <= k; l++) {
        // Both values come from previousCounter, so k = 0 maps to -2 and other k to k-1; the
        // reader checks part numbers against the same function.
        short prevId = previousCounter(k);
        short prevReplyCount = previousCounter(k);
        Date changeDate = changeDate(i, k, l);
        byte[][] params = new byte[64][];
        params[0] = ("param_" + l).getBytes();
        Reply mm = new Reply(
                             qCountNorm,
                             qCountAbs,
                             (short)k,
                             prevId,
                             prevReplyCount,
                             changeDate,
                             params,
                             new ReplyItem[0],
                             app.getCompressionCodec()
        );
        r.insertQuestion(mm);
      }
    }
  }    
  
  private void writeReplySetRow(int i) throws Exception {
    for (int j = 0; j < 4; j++) {
      writeReplySet(i, j);
    }
  }
  
  /**
   * The fields are set first because the write helpers read the store and codec from them.
   */
  public void runReplySetTest(ServiceLocator app) throws Exception {
    this.app = app;
    this.store = app.getRecordStore();

    clearMuids();
    clearRuids();
    writeAll();
    
    for (int i = -2; i < 2; i++) {
      for (int j = 0; j < 4; j++) {
        // Each set is found by its message number and count(i, j), the same value it was written
        // with.
        ConnectionStore r = store.getRange(i, count(i, j));
        
        ReplySet m = 
          r.getReplySet();
        
        if (m == null)
          throw new IllegalArgumentException("ReplySet in store M" + i + "S" + j + " is null");
        // The body is decoded before any header getter is checked.
        m.decodeBody(defaultEncoder);
                
        if (m.getMessageCount() != count(i,j))
          throw new RuntimeException
                ("Count No does not match. Expected: " + count(i,j) + ", Found: " + m.getMessageCount());
        
        if (m.getQuestionCtn() != qCountNorm(i,j))
          throw new RuntimeException
                ("QCount Norm does not match. Expected: " + qCountNorm(i,j) + ", Found: " + m.getQuestionCtn());
        
        if (m.getQuestionCta() != qCountAbs(i,j))
          throw new RuntimeException
                ("QCount Abs does not match. Expected: " + qCountAbs(i,j) + ", Found: " + m.getQuestionCta());
        
        if (m.getQuestionNumber() != j)
          throw new RuntimeException
                ("Current QNum doesn not match. Expected: " + j + ", Found: " + m.getQuestionNumber());
        
        if (m.getPartNumber() != previousQNum(i,j))
          throw new RuntimeException
                ("Previous QNum does not match. Expected: " + previousQNum(i,j) + ", Found: " + m.getPartNumber());
        
        if (m.getFlags() != 1)
          throw new RuntimeException
                ("Flag does not match. Expected: " + 1 + ", Found: " + m.getFlags());
            
        // For question number k the store must return at least k+1 replies, since replies[0..k]
        // are indexed directly.
        for (int k = 0; k < 5; k++) {
          Reply[] replies = r.getQuestionsForNumber((short)k);
          short[] qNumOnsPSC = new short[k+1];
          short[] prevQidOnsPSC = new short[k+1];
          String[] changeDateOnsPSC = new String[k+1];
          String[] replyNameOnsPSC = new String[k+1];
          byte[][][] paramsOnsPSC = new byte[k+1][64][];
          
          // Expected values are gathered into arrays and matched by membership, so the order of
          // replies within a number does not matter.
          for (int l = 0; l <= k; l++) {
            qNumOnsPSC[l] = (short)k;
            prevQidOnsPSC[l] = previousCounter(k);
            changeDateOnsPSC[l] = "" + changeDate(i,k,l).getTime();
            replyNameOnsPSC[l] = replyName(i,j,k,l);
            paramsOnsPSC[l][0] = ("param_" + l).getBytes();
          }
          
          for (int l = 0; l <= k; l++) {   
            replies[l].decodeBody(app.getCompressionCodec());

              if (!containsShort(qNumOnsPSC, replies[l].getQuestionNum()))
                throw new RuntimeException
                  ("Question ID does not match. Expected: " + k + ", Found: " + replies[l].getQuestionNum());
              
              if (!containsShort(prevQidOnsPSC, replies[l].getPartNum()))
                throw new RuntimeException
                  ("Previous Question Counter does not match. Expected: " + previousCounter(k) + ", Found: " + replies[l].getPartNum());

              if (!containsString(changeDateOnsPSC, "" + replies[l].getCreatedAt().getTime()))
                throw new RuntimeException
                  ("Change Date does not match. Expected: " + changeDate(i,k,l) + ", Found: " + replies[l].getCreatedAt());

              if (!paramsMatch(paramsOnsPSC, replies[l].getKeyValues()))
                throw new RuntimeException
                  ("Param Values do not match");
          }
        }
      }
      
      // Runs once per message number, after all 16 sets were written, so both lists must report 16
      // every time.
      if (store.listAll().length != 16 || store.readOptions(0).length != 16)
        throw new IllegalArgumentException("ReplySet count does not match: " + store.readOptions(0).length + " 16");
    }

    // Each id is removed and then selected; afterwards both the id list and the entry list must be
    // empty or the test fails.
    int[] muids = store.decodeInts(null);
    for (int i = 0; i < muids.length; i++) {
      store.removeId(muids[i]);
      store.selectId(muids[i]);
    }
    muids = store.decodeInts(null);
    Object[] ruids = store.listEntries();
    if (muids.length > 0 || ruids.length > 0)
      throw new RuntimeException("Muids or Ruids not empty: " + muids.length + "," + ruids.length);
  }

  /**
   * Returns -2 for 0 and i-1 otherwise, e.g. 3 gives 2.
   */
  private short previousCounter(int i) {
    return (short)(i == 0 ? -2 : i - 1);
  }

  /**
   * i*4+j is unique for i in -2..1 and j in 0..3, so counts 979 to 994 tell all 16 sets apart. The
   * other helpers use the same form with offsets 77, 777 and 1777.
   */
  private short count(int i, int j) {
    return (short)(i*4 + j + 987);
  }

  private short previousQNum(int i, int j) {
    return (short)(j-1);
  }

  private short qCountBase(int i, int j) {
    return (short)(i*4 + j + 77);
  }

  private short qCountAbs(int i, int j) {
    return (short)(i*4 + j + 777);
  }

  private short qCountNorm(int i, int j) {
    return (short)(i*4 + j + 1777);
  }
  
  private static byte[] singleByte(int value) {
    return new byte[] { (byte)value };
  }
}
