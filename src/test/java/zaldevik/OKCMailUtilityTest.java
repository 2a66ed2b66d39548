/*
 * Runs each mail job of OKCMailUtility against GreenMail servers that a JUnit rule starts for
 * every test, with SMTP, POP3 and IMAP on the ServerSetupTest ports. The ports go into system
 * properties once before any test, and a default Session is built over those same properties. Each
 * test sets up a utility through setters or constructors, calls a send, connect, read or reply
 * method, then checks GreenMail's received messages or mailboxes. Attachment files are written
 * into the working directory by a helper, and main is run with System.out captured so its printed
 * result can be checked.
 */
package zaldevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
   Each mail job of OKCMailUtility, run against GreenMail on loopback.
   The ports reach the code through JavaMail's own system properties.
*/
public class OKCMailUtilityTest {

    /**
     * A new rule instance per test means received messages and users from one test never show up
     * in the next.
     */
    @Rule
    public GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP_POP3_IMAP);

    /**
     * Runs before the rule starts any server, so the port properties already exist when the first
     * Session is made.
     */
    @BeforeClass
    public static void setPorts() {
  // Property values are strings, so the int ports are turned into text; the port constants are the
  // same ones the rule's servers listen on.
  System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
  System.setProperty("mail.pop3.port", String.valueOf(ServerSetupTest.POP3.getPort()));
  System.setProperty("mail.imap.port", String.valueOf(ServerSetupTest.IMAP.getPort()));
  //GreenMail asks for the default session too: let it be the code's, on System.getProperties() ...
  Session.getDefaultInstance(System.getProperties(), null);
    }

    @Before
    public void setUp() {
  // The login "okctest" with password "secret" is what the POP3 and IMAP tests pass to the
  // constructor.
  greenMail.setUser("okctest@receiver.example", "okctest", "secret");
    }

    @Test
    public void sendsPlainMailToOneAddress() throws Exception {
  OKCMailUtility okcmail = sender("okctest@receiver.example");
  okcmail.setMessage("Plain body");
  assertTrue(okcmail.sendMail());
  // With the id cleared, the second send is still expected to carry a generated id, checked only
  // for its leading angle bracket.
  okcmail.setMessageID(null);
  okcmail.setMessage("No id given");
  assertTrue(okcmail.sendMail());

  MimeMessage[] got = greenMail.getReceivedMessagesForDomain("okctest@receiver.example");
  assertEquals(2, got.length);
  assertEquals("Subject of the test", got[0].getSubject());
  assertEquals("Plain body", got[0].getContent());
  assertEquals("alex@sender.example", got[0].getFrom()[0].toString());
  assertEquals("<id-1@sender.example>", got[0].getMessageID());
  assertTrue(got[1].getMessageID().startsWith("<"));
    }

    @Test
    public void sendsPlainMailToBccList() throws Exception {
  // A null To address leaves the BCC list as the only set of recipients.
  OKCMailUtility okcmail = sender(null);
  Vector v = new Vector();
  v.add("one@receiver.example");
  v.add("two@receiver.example");
  okcmail.setUsersBCC(v);
  okcmail.setMessage("To the list");
  assertTrue(okcmail.sendMail());
  // One malformed address makes the whole send fail, so the loop below expects each valid
  // recipient to hold only the first message.
  v.add("bad address@@");
  okcmail.setUsersBCC(v);
  okcmail.setMessage("To the list again");
  assertFalse(okcmail.sendMail());

  for (int i = 0; i < 2; i++) {
      // Indexes 0 and 1 are the two valid addresses; the bad one was appended last.
      GreenMailUser user = greenMail.getUserManager().getUserByEmail((String) v.get(i));
      assertEquals(1, greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount());
  }
    }

    @Test
    public void sendsXmlBodyWithAttachments() throws Exception {
  write("first.txt", "first file");
  write("second.txt", "second file");
  OKCMailUtility okcmail = sender("okctest@receiver.example");
  okcmail.setMessageWithAttachment("<order id=\"7\"/>");
  okcmail.addAttachment("first.txt");
  okcmail.addAttachment("second.txt");
  assertTrue(okcmail.sendMailWithAttachment());
  // The later true result and the two-part count on the third message show that
  // setMessageWithAttachment is expected to start a new attachment list, so the missing file is
  // dropped again.
  okcmail.setMessageWithAttachment("<order id=\"8\"/>");
  okcmail.addAttachment("missing.txt");
  assertFalse(okcmail.sendMailWithAttachment());
  okcmail.setMessageWithAttachment("<order id=\"9\"/>");
  okcmail.addAttachment("first.txt");
  assertTrue(okcmail.sendMailWithAttachment());

  // Two messages arrive, not three: the send that referenced the missing file delivers nothing.
  assertEquals(2, greenMail.getReceivedMessages().length);
  assertEquals(2, ((MimeMultipart) greenMail.getReceivedMessages()[1].getContent()).getCount());
  MimeMultipart parts = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
  assertEquals(3, parts.getCount());
  assertTrue(parts.getBodyPart(0).isMimeType("text/xml"));
  assertEquals("<order id=\"7\"/>", parts.getBodyPart(0).getContent());
  assertEquals("first.txt", parts.getBodyPart(1).getFileName());
  assertEquals("first file", parts.getBodyPart(1).getContent());
  assertEquals("second.txt", parts.getBodyPart(2).getFileName());
  assertEquals("second file", parts.getBodyPart(2).getContent());
    }

    @Test
    public void readsInboxOverImap() throws Exception {
  GreenMailUtil.sendTextEmailTest("okctest@receiver.example", "alex@sender.example", "First", "one");
  GreenMailUtil.sendTextEmailTest("okctest@receiver.example", "alex@sender.example", "Second", "two");
  OKCMailUtility reader = new OKCMailUtility("127.0.0.1", "okctest", "secret", "imap");
  // A wrong password must make connect return false rather than throw.
  assertFalse(new OKCMailUtility("127.0.0.1", "okctest", "wrong", "imap").connect());
  assertTrue(reader.connect());

  Message[] got = reader.getMessage();
  assertEquals(2, got.length);
  // Messages are expected in arrival order, "First" then "Second".
  assertEquals("First", got[0].getSubject());
  assertEquals("Second", got[1].getSubject());
  reader.closeConnection();
    }

    @Test
    public void readsNothingWithoutProtocol() {
  // System.out is swapped for a buffer and put back in finally, so a failing assert cannot leave
  // output redirected for later tests.
  PrintStream out = System.out;
  ByteArrayOutputStream printed = new ByteArrayOutputStream();
  System.setOut(new PrintStream(printed));
  try {
      OKCMailUtility reader = new OKCMailUtility("127.0.0.1", "okctest", "secret");
      assertFalse(reader.connect());
      assertNull(reader.getMessage());
  }
  finally {
      System.setOut(out);
  }
  assertTrue(printed.toString().contains("Please set the protocol type"));
    }

    @Test
    public void repliesWithErrorQuotingOriginal() throws Exception {
  GreenMailUtil.sendTextEmailTest("okctest@receiver.example", "alex@sender.example", "Order 7", "line one\r\nline two");
  OKCMailUtility reader = new OKCMailUtility("127.0.0.1", "okctest", "secret", "pop3");
  assertTrue(reader.connect());
  // An unparsable From address makes the reply fail and send nothing, which is why exactly one
  // reply arrives.
  assertFalse(reader.replyMail(reader.getMessage()[0], "okctest at receiver", "Order rejected", 0));
  assertTrue(reader.replyMail(reader.getMessage()[0], "okctest@receiver.example", "Order rejected", 0));
  reader.closeConnection();

  MimeMessage[] got = greenMail.getReceivedMessagesForDomain("alex@sender.example");
  assertEquals(1, got.length);
  assertEquals("Re: Order 7", got[0].getSubject());
  assertEquals("okctest@receiver.example", got[0].getFrom()[0].toString());
  // The reply body is the error text, a blank line, then the original lines; CRLF is normalised
  // and the end trimmed so line-ending differences do not matter.
  assertEquals("Order rejected\n\nline one\nline two", ((String) got[0].getContent()).replaceAll("\r\n", "\n").trim());
    }

    @Test
    public void mainSendsItsTestMailWithFourAttachments() throws Exception {
  String[] files = {
      "zaldevik.jar",
      "zaldevik.jpx",
      "C:/Documents and Settings/Sample User/My Documents/My Pictures/message-sample-v1.xml",
      "F:\\project\\sampleuser\\okc2\\src\\commgrids\\messages\\recorder\\WriteToDatabase.java"
  };
  for (int i = 0; i < files.length; i++) {
      write(files[i], "sample");
  }
  // The first run of main finds all four files and must not report a failure.
  assertFalse(printedByMain().contains("The mail is not sent"));
  new File(files[1]).delete();
  // With one attachment file gone, main reports that the mail is not sent and delivers nothing,
  // leaving one received message.
  assertTrue(printedByMain().contains("The mail is not sent"));

  MimeMessage[] got = greenMail.getReceivedMessagesForDomain("okctest@receiver.example");
  assertEquals(1, got.length);
  assertEquals("This is the new subject for alex", got[0].getSubject());
  MimeMultipart parts = (MimeMultipart) got[0].getContent();
  // Five parts: the XML body plus one part per file, in the order of the files array.
  assertEquals(5, parts.getCount());
  assertTrue(parts.getBodyPart(0).isMimeType("text/xml"));
  for (int i = 0; i < files.length; i++) {
      assertEquals(new File(files[i]).getName(), parts.getBodyPart(i + 1).getFileName());
  }
    }

    /**
     * Fills in the host, sender, subject and fixed message id that the send tests check; to may be
     * null when only BCC is used.
     */
    private static OKCMailUtility sender(String to) {
  OKCMailUtility okcmail = new OKCMailUtility();
  okcmail.setHost("127.0.0.1");
  okcmail.setUserFrom("alex@sender.example");
  okcmail.setUserTo(to);
  okcmail.setSubject("Subject of the test");
  okcmail.setMessageID("<id-1@sender.example>");
  return okcmail;
    }

    private static String printedByMain() {
  PrintStream out = System.out;
  ByteArrayOutputStream printed = new ByteArrayOutputStream();
  System.setOut(new PrintStream(printed));
  try {
      OKCMailUtility.main(new String[] {"127.0.0.1"});
  }
  finally {
      System.setOut(out);
  }
  return printed.toString();
    }

    /**
     * Creates parent directories for nested paths and overwrites any existing file, so a rerun or
     * a second run of main sees fresh content.
     */
    private static void write(String name, String text) throws Exception {
  File file = new File(name);
  if (file.getParentFile() != null)
      file.getParentFile().mkdirs();
  FileWriter writer = new FileWriter(file);
  writer.write(text);
  writer.close();
    }
}
