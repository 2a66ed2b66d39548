package zaldevik;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Holds one mail-store connection and one outgoing message at a time; the message setters must run
 * before setMessage or setMessageWithAttachment, which copy them into a new message.
 */
public class OKCMailUtility {

    private String host = null;
    private String username = null;
    private String password = null;
    private String protocol = null;

    private Properties props = null;
    private Session session = null;
    private Store store = null;
    private Folder folder = null;

    private Message[] message;

    //Address Information...
    private String userFrom = null;
    private String userTo = null;
    private String subject = null;
    private String messageID = null;
    private String msgBody = "";

    private Message msg = null;
    private BodyPart messageBodyPart = null;
    /**
     * Set here so addAttachment works on a fresh object, but setMessageWithAttachment replaces it,
     * dropping any parts added earlier.
     */
    private MimeMultipart multipart = new MimeMultipart();
    private InternetAddress[] bccList = null;

    /**
       OKC mail handler constructor method, initialisation parameters.
    */
    public OKCMailUtility() {
  host = null;
  username = null;
  password = null;
  protocol = null;

  props = null;
  session = null;
  store = null;
  folder = null;
    }

    /**
       OKC mail handler constructor method, initialisation parameters.
       @param h Host server on the local network
    */
    public OKCMailUtility(String h, String u, String p) {
  host = h;
  username = u;
  password = p;
    }

    /**
       OKC mail handler constructor method, initialisation parameters.
       @param h Host server on the local network
       @param u User name of the user which is accessing to the mail folder
       @param p Password of the user which is accessing to the mail folder
       @param pr The protocol which is used to access mail folder
    **/
    public OKCMailUtility(String h, String u, String p, String pr) {
  host = h;
  username = u;
  password = p;
  protocol = pr;
    }

    /**
       Set the protocol with the given parameter to the corresponding class
       variable (protocol = pr;) ...
       @param pr Accessing protocol name.. (imap, smtp, pop3) as a string value ...
     */
    public void setProtocol(String pr) {
  protocol = pr;
    }

    /**
       Get the protocol name value from the corresponding class variable ...
       @return protocol value
    */
    public String getProtocol() {
  return protocol;
    }

    /**
       Set the username value with the given parameter to the corresponding class
       variable (username = u;) ...
       @param u User name as the string value ...
    */
    public void setUsername(String u) {
  username = u;
    }

     /**
       Get the username value from the corresponding class variable ...
       @return username value
    */
    public String getUsernameProtocol() {
  return username;
    }

    /**
       Set the password value with the given parameter to the corresponding class
       variable (password = p;) ...
       @param p Password as the string value ...
    */
    public void setPassword(String p) {
  password = p;
    }

    /**
       Get the password value from the corresponding class variable ...
       @return password value
    */
    public String getPassword() {
  return password;
    }

    /**
       Set the host value with the given parameter to the corresponding class variable (host = h;) ...
       @param h Host server on the local network ...
    */
    public void setHost(String h) {
  host = h;
    }

    /**
       Get the host value from the corresponding class variable (return host value ;) ...
       @return host value
    */
    public String getHost() {
  return host;
    }

    /**
       Set the mail addres of the user who is wants to send mail
       @param uFrom Mail address of the user who sends or composes the mail
    */
    public void setUserFrom(String uFrom) {
  userFrom = uFrom;
    }

    /**
       Get the mail addres of the user who is wants to send mail
       @return uFrom Mail address of the user who writes the mail ...
    */
    public String getUserFrom() {
  return userFrom;
    }

    /**
       Sets the mail address of the reciever of the message ...
       @param userTo Mail Address of the user who is recieving the mail ...
    */
    public void setUserTo(String userTo) {
  this.userTo = userTo;
    }

    /**
       Gets the mail address of the reciever of the message ...
       @return userTo Mail address of the user who is recieving the mail ...
    */
    public String getUserTo() {
  return userTo;
    }

    /**
       Sets the list of the BCC Users address ...
       @param v Vector which stores the recievers of the mail ...
    */
    public void setUsersBCC(Vector v) {
  try {
      // One bad address, or a null vector, drops the whole list and leaves bccList null.
      bccList = new InternetAddress[v.size()];
          for (int i = 0; i < v.size(); i++) {
          bccList[i] = new InternetAddress((String)v.get(i));
      }
  }
  catch (Exception e) {
      bccList = null;
  }
    }

    /**
       Sets the Subject of the Mail Message ...
       @param sub Subject value of the mail as the string parameter
    */
    public void setSubject(String sub) {
  subject = sub;
    }

    /**
       Gets the subject of the mail Message ...
       @return subject Subject vlaue of the mail
    */
    public String getSubject() {
  return subject;
    }

    /**
       Initalise the Object values for the further usage ...
    */
    private void initConnection() {
  try {

      // This writes the host into the JVM-wide system properties. getDefaultInstance hands back
      // the same shared session after its first call, so a later host change may not reach the
      // session.
      Properties props = System.getProperties();
      props.put("mail.smtp.host",host);
      session = Session.getDefaultInstance(props, null);

      // Without a protocol, store stays null and connect fails on it, returning false.
      if (protocol != null) {
    System.out.println("protocol :" + protocol);
    store = session.getStore(protocol);
      }
      else
    System.out.println("Please set the protocol type");

  }
  catch (Exception e) {
  }
    }

    /**
       Do connection to the mail folder ...
       @return true when the mail folder is reached, false when no protocol is set or the login fails
    */
    public boolean connect() {
  try {
      initConnection();

      store.connect(host, username, password);
      // The folder is only looked up here; getMessage opens it.
      folder = store.getFolder("INBOX");
  }
  catch (Exception e) {
      return false;
  }
  return true;
    }

    /**
       Gets Message of the mail folder ...
       @return message Messages of the mail folder
    */
    public Message[] getMessage() {
  try {
      // A second call finds the folder already open and fails, so the array from the earlier call
      // is returned; it is null if no call has succeeded.
      folder.open(Folder.READ_ONLY);
      message = folder.getMessages();
  }
  catch (Exception e) {
  }
  return message;
    }

    /**
       This metod is closing the connection between server and the client
       also closes the mail folder ...
    */
    public void closeConnection() {
  try {
      // false leaves messages marked deleted in place. If the folder is null, the store is not
      // closed either.
      folder.close(false);
      store.close();
  }
  catch (Exception e) {
  }
    }

    /**
       Reply the mail which is recieved from the client
       @param msg Mail Message to reply to
       @param from Mail Address of the sender of the reply
       @param errorMessage Error Message which is generated during error handling
       @param errLine Not used
       @return true when the reply is sent, false when it cannot be built or sent
    **/
    public boolean replyMail(Message msg, String from, String errorMessage, int errLine) {
  try {

      // false replies to the sender only, not to all recipients.
      MimeMessage reply = (MimeMessage) msg.reply(false);
      reply.setFrom(new InternetAddress(from));

      String content = "";
      MimeMessage orig = (MimeMessage)msg;
      StringBuffer buffer = new StringBuffer(errorMessage + "\n\n");
      // The original text is quoted only for plain-text mail; for other types the reply holds just
      // the error message.
      if (orig.isMimeType("text/plain")) {
    content = (String) orig.getContent();
    StringReader contentReader = new StringReader(content);
    BufferedReader br = new BufferedReader(contentReader);
    String contentLine = "";

    while ((contentLine = br.readLine()) != null) {
        //Appends the original text line by line ...
        buffer.append(contentLine);
        // Each quoted line ends in CRLF, whatever line ends the original had.
        buffer.append("\r\n");
    }
      }
      reply.setText(buffer.toString());
      Transport.send(reply);

  }
  catch (Exception e) {
      return false;
  }
  return true;
    }

    /**
       Sets the Mail Message with the content
       @param mBody Mail Message content ...
    */
    public void setMessageWithAttachment(String mBody) {
  try {

      Properties props = System.getProperties();

      props.put("mail.smtp.host",getHost());
      session = Session.getDefaultInstance(props, null);
      msg = new OkcMimeMessage(session, messageID);

      messageBodyPart = new MimeBodyPart();
      // Starts a new multipart, so attachments must be added after this call, not before.
      multipart = new MimeMultipart();
      // A null body keeps the body from the previous call.
      if (mBody != null)
    msgBody = mBody;
      msg.setFrom(new InternetAddress(userFrom));

      // A non-empty TO address wins, and the BCC list is used only when TO is empty.
      if (userTo != null && userTo.length() != 0) {
    msg.addRecipient(Message.RecipientType.TO, new InternetAddress(userTo));
      }
      else {
    msg.addRecipients(Message.RecipientType.BCC, bccList);
      }

      msg.setSubject(subject);
      msg.setSentDate(new Date());

      // The main part is sent as text/xml, not text/plain.
      messageBodyPart.setContent(msgBody, "text/xml");
      multipart.addBodyPart(messageBodyPart);

  }
  catch (Exception e) {
      e.printStackTrace();
  }
    }

    /**
       Sets the messageID value, with the given parameter
       @param messageID Message ID value of the mail ...
    */
    public void setMessageID(String messageID) {
  this.messageID = messageID;
    }

    /**
       Sets the mail message body with given parameter ...
       @param mBody Mail Message Body ...
    */
    public void setMessage(String mBody) {
  try {

      Properties props = System.getProperties();

      props.put("mail.smtp.host",getHost());
      session = Session.getDefaultInstance(props, null);
      msg = new OkcMimeMessage(session, messageID);

      messageBodyPart = new MimeBodyPart();
      // A null body keeps the body from the previous call.
      if (mBody != null)
    msgBody = mBody;
      msg.setFrom(new InternetAddress(userFrom));

      if (userTo != null && userTo.length() != 0) {
    msg.addRecipient(Message.RecipientType.TO, new InternetAddress(userTo));
      }
      else {
    msg.addRecipients(Message.RecipientType.BCC, bccList);
      }

      msg.setSubject(subject);
      msg.setSentDate(new Date());

      // A single text body with no multipart, to be sent with sendMail.
      msg.setText(msgBody);

  }
  catch (Exception e) {
      e.printStackTrace();
  }
    }

    /**
       Returns the message body as the string value of the message
       @return Body part of the mail message ...
    */
    public String getMessageBody() {
  return msgBody;
    }

    /**
       Add Attachment to the message as the content of the mail ...
       @param fname Name of the attachment file ...
    */
    public void addAttachment(String fname) {
  try {
      messageBodyPart = new MimeBodyPart();

      //Create the attachment ...
      File file = new File(fname);
      System.out.println("File name is "+file.getName());
      // FileDataSource reads the file only when the message is written out, so a missing file
      // shows up as a send failure, not here.
      FileDataSource fds = new FileDataSource(file);
      messageBodyPart.setDataHandler(new DataHandler(fds));
      messageBodyPart.setHeader("Content-ID", "attachments/" + file.getName());
      messageBodyPart.setFileName(file.getName());

      // If building the part fails, the attachment is skipped with no signal to the caller.
      multipart.addBodyPart(messageBodyPart);
  }
  catch (Exception e) {
  }
    }

    /**
       Sends Mail with the attachment file to set it recepients
       @return true when the mail is sent, false when sending fails
    */
    public boolean sendMailWithAttachment() {
  try {

      msg.setContent(multipart);
      Transport.send(msg);
      // The BCC list is cleared only after a successful send, so a failed send can be retried with
      // the same recipients.
      bccList = null;
  }
  catch (Exception e) {
      return false;
  }
  return true;
    }

    /**
     Sends the e the mail message to the targeted recepient
     @return true when the mail is sent, false when sending fails
    */
    public boolean sendMail() {
  try {

      Transport.send(msg);
      bccList = null;

  }
  catch (Exception e) {
      return false;
  }
  return true;
    }

    /**
       Functional testing parameters
       @param args CLI attributes
    */
    public static void main(String args[]) {

  OKCMailUtility okcmail = new OKCMailUtility();
  okcmail.setHost(args.length > 0 ? args[0] : "mail-relay.example");
  okcmail.setUserFrom("alex@sender.example");
  okcmail.setUserTo("okctest@receiver.example");
  okcmail.setSubject("This is the new subject for alex");
  okcmail.setMessageID("Message ID should be here");

  String msgBody = "This the string for the message main body test";
  okcmail.setMessageWithAttachment(msgBody);

  // Attachments go after setMessageWithAttachment, which resets the multipart.
  okcmail.addAttachment("zaldevik.jar");
  okcmail.addAttachment("zaldevik.jpx");
  okcmail.addAttachment("C:/Documents and Settings/Sample User/My Documents/My Pictures/message-sample-v1.xml");

  okcmail.addAttachment("F:\\project\\sampleuser\\okc2\\src\\commgrids\\messages\\recorder\\WriteToDatabase.java");

  if (!okcmail.sendMailWithAttachment())
      System.out.println("The mail is not sent");

    }
}
