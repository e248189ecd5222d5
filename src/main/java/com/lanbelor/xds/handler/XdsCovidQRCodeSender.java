/*
 * Handles XDS submit requests by mailing a QR code to the intended recipient of documents that
 * carry a configured classification code. classLoaded must run first: it fills the match rule, the
 * target URL, the SMTP settings and the signing key and certificate from code items, and throws if
 * the mail settings are incomplete. executeSubmitRq then checks each submitted document and takes
 * the recipient address from the first submission set. generateQRCode turns a signed JWT link into
 * PNG bytes, and sendMail sends them with a template-based or built-in HTML body. Failures during
 * sending are logged, and the handler always lets the request continue.
 */
package com.lanbelor.xds.handler;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageConfig;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.config.interfaces.security.KeyStoreCfg;
import com.lanbelor.exception.SException;
import com.lanbelor.generalpurpose.utils.email.EmailContentAttachmentBase;
import com.lanbelor.generalpurpose.utils.email.EmailContentAttachmentBytes;
import com.lanbelor.generalpurpose.utils.email.EmailContentConfiguration;
import com.lanbelor.generalpurpose.utils.email.EmailSender;
import com.lanbelor.security.signature.jwt.JWTCreator;
import com.lanbelor.security.signature.jwt.JWTVerifier;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.translog.log.obj.STLContentObjToString;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsSubSet;
import com.lanbelor.xds.parser.obj.XdsSubSets;
import com.lanbelor.xds.parser.obj.values.XdsValueDate;
import com.lanbelor.xds.parser.tags.XdsTagClassification;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.StrSubstitutor;

public class XdsCovidQRCodeSender extends XdsSubmitRqHandler {

	/**
	 * Keys for ${...} placeholders in the mail template; sendMail puts only contentId,
	 * patientName, birthdate and serviceStopTime into the substitution map.
	 */
	private final static String TEMPLATE_VALUE_CONTENT_ID = "contentId";
	private final static String TEMPLATE_VALUE_GIVEN_NAME = "givenName";
	private final static String TEMPLATE_VALUE_FAMILY_NAME = "familyName";
	private final static String TEMPLATE_VALUE_TITLE = "title";
	private final static String TEMPLATE_VALUE_BIRTHDATE = "birthdate";
	private final static String TEMPLATE_VALUE_PATIENT_NAME = "patientName";
	private final static String TEMPLATE_VALUE_SERVICE_STOP_TIME = "serviceStopTime";
	/**
	 * Classification read from each submitted document; its node representation must equal
	 * identifierCode exactly for the document to get a QR mail.
	 */
	private XdsTagClassification xdsIdentifier = XdsDoc.T_ClassCode;
	private String identifierCode = "1234567890";
	/**
	 * Serves as the audience argument of the JWT and as the base of the link encoded in the QR
	 * code.
	 */
	private String url = "http://registry.example:8081/XDSRegistry/APP/CovidStatus";
	/**
	 * Stays null until classLoaded reads the "from" attribute; a missing or empty value aborts
	 * loading.
	 */
	private String fromAddress = null;
	private String fromName = "Example Sender";
	private String mailSubject = "Ihr Status";
	private String mailServer = null;
	/**
	 * -1 marks an unset port or timeout; the SMTP port must be set, while the proxy port and the
	 * timeouts are passed to EmailSender as -1 when absent.
	 */
	private int mailPort = -1;
	private String mailUser = null;
	private String mailPassword = null;
	private String mailTrustedHosts = null;
	private int mailTimeout = -1;
	private int mailConnectionTimeout = -1;
	private String mailProxyServer = null;
	private int mailProxyPort = -1;
	private String mailProxyUser = null;
	private String mailProxyPassword = null;
	private boolean mailTls = false;
	private boolean mailStarttls = false;
	private boolean mailAuth = false;
	private boolean mailDebug = false;
	private String mailContentType = null;
	private String mailContentTemplateFile = null;
	/**
	 * Both come from the keystore alias in classLoaded; the key is cast to RSAPrivateKey when a
	 * JWT is created, so a non-RSA key fails only at send time.
	 */
	private X509Certificate cert = null;
	private PrivateKey key = null;
	private String issuer = "";
	private String homeID = "";
	/**
	 * JWT lifetime passed to JWTCreator.create; JWT_lifeTimeInHours overrides it, and its default
	 * is also 48.
	 */
	private long expTimeInHours = 48L;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		final CodeItem xdsIdentifier = handler().getCI("covidIdentifier");
		if (xdsIdentifier != null) {
			final String id = xdsIdentifier.getAttrVal("xdsIdentifier");
			if ((id != null) && !id.isEmpty()) {
				// The tag found for the configured id is cast to XdsTagClassification, so an id
				// naming a tag of another kind throws ClassCastException at load time.
				this.xdsIdentifier = (XdsTagClassification) (Object) XdsDoc.getTagNN(id);
			}
			final String code = xdsIdentifier.getAttrVal("identifierCode");
			if ((code != null) && !code.isEmpty()) {
				identifierCode = code;
			}
		}
		final CodeItem qrCodeTarget = handler().getCI("qrCodeTarget");
		if (qrCodeTarget != null) {
			final String targetURL = qrCodeTarget.getAttrVal("url");
			if ((targetURL != null) && !targetURL.isEmpty()) {
				this.url = targetURL;
			}
		}
		final CodeItem mail = handler().getCI("mail");
		if (mail != null) {
			fromAddress = mail.getAttrVal("from");
			if ((fromAddress != null) && !fromAddress.isEmpty()) {
				final String name = mail.getAttrVal("name");
				if ((name != null) && !name.isEmpty()) {
					fromName = name;
				}
				final String subject = mail.getAttrVal("subject");
				if ((subject != null) && !subject.isEmpty()) {
					mailSubject = subject;
				}
				mailServer = mail.getAttrVal("server");
				if ((mailServer != null) && !mailServer.isEmpty()) {
					// The -1 default lets a missing port be told apart from a configured one.
					mailPort = mail.getAttrValInt("port", -1);
					if (mailPort == -1) {
						throw new CodeSystemException("Please configure mail port!");
					}
					mailUser = mail.getAttrVal("user");
					if ((mailUser == null) || mailUser.isEmpty()) {
						throw new CodeSystemException("Please configure mail user!");
					}
					mailPassword = mail.getAttrVal("password");
					if ((mailPassword == null) || mailPassword.isEmpty()) {
						throw new CodeSystemException("Please configure mail password!");
					}
					// All remaining mail attributes are optional; auth, starttls and tls default
					// to true, debug to false, and the content type to HTML in UTF-8.
					mailTrustedHosts = mail.getAttrVal("hostsTrusted", (String) null);
					mailAuth = mail.getAttrValBool("auth", true);
					mailDebug = mail.getAttrValBool("debug", false);
					mailStarttls = mail.getAttrValBool("starttls", true);
					mailTls = mail.getAttrValBool("tls", true);
					mailProxyServer = mail.getAttrVal("serverProxy", (String) null);
					mailProxyPort = mail.getAttrValInt("portProxy", -1);
					mailProxyUser = mail.getAttrVal("userProxy", (String) null);
					mailProxyPassword = mail.getAttrVal("passwordProxy", (String) null);
					mailTimeout = mail.getAttrValInt("timeout", -1);
					mailConnectionTimeout = mail.getAttrValInt("connectionTimeout", -1);
					mailContentType = mail.getAttrVal("contentType", "text/html; charset=UTF-8");
					mailContentTemplateFile = mail.getAttrVal("contentTemplateFile", (String) null);

					// The certificate and private key of the configured keystore alias later sign
					// every JWT built in generateQRCode.
					final KeyStoreCfg keyStoreCfg = (KeyStoreCfg) handler().filter().findObject(new COBIteratorFilterClass(KeyStoreCfg.class), true, true);
					cert = keyStoreCfg.keyStoreAliasCertificate();
					key = keyStoreCfg.keyStoreAliasKey();

					// JWT settings are handler attributes, not mail attributes, and are read only
					// on this branch, the one path through classLoaded that does not throw.
					issuer = handler().getAttrVal("JWT_issuer", "urn:example-vendor:jwt");
					homeID = handler().getAttrVal("JWT_HomeCommunityID", "urn:oid:1.2.3");
					expTimeInHours = handler().getAttrValInt("JWT_lifeTimeInHours", 48).intValue();

				} else {
					throw new CodeSystemException("Please configure mail server!");
				}
			} else {
				throw new CodeSystemException("Please configure mail server!");
			}
		} else {
			throw new CodeSystemException("Please configure mail!");
		}
	}

	@Override
	protected HandlerTerminationCondition executeSubmitRq(XdsTransactionInstance transaction) throws SException {
		transaction.stl().debug("XdsCovidQRCodeSender");
		final XdsDocs documents = transaction.submitRequestParser().getDocs();
		final XdsSubSets submissionSets = transaction.submitRequestParser().getSubSets();
		if ((documents != null) && !documents.isEmpty()) {
			transaction.stl().info("Documents: " + documents.size());
			transaction.stl().info("XdsIdentifier to check: " + xdsIdentifier.getId());
			transaction.stl().info("XdsIdentifierCode to check: " + identifierCode);
			// check each document
			transaction.stl().info("Going through all documents");
			for (final XdsDoc document : documents) {
				if (transaction.stl().shouldLog().debug()) {
					transaction.stl().addContent(STLLevel.DEBUG, new STLContentObjToString(document, "Current document"));
				}
				// The classification is read with true as the second argument and compared
				// case-sensitively against identifierCode.
				final String classCode = xdsIdentifier.read(document, true).getNodeRepresentation();
				if (classCode.equals(identifierCode)) {
					transaction.stl().info("Document found!");
					// Found Document
					String mail = null;
					List<String> list = null;
					try {
						// The recipient always comes from the first submission set, so every
						// matching document in one request goes to the same address.
						list = (List<String>) XdsSubSet.T_IntendedRecipient.getXValue((XdsObjBase) submissionSets.get(0)).value();
					} catch (final Exception e1) {
						e1.printStackTrace();
						transaction.stl().warn("Was not able to get the IntendedRecipient", e1);
					}

					if ((list != null) && !list.isEmpty()) {
						// Keeps the text after the last '^' of the first entry; for
						// "a^b^user@host" that is "user@host", and an entry without '^' is used
						// whole because lastIndexOf returns -1.
						mail = list.get(0).substring(list.get(0).lastIndexOf("^") + 1, list.get(0).length());
					}
					transaction.stl().info("Found mail: " + mail);
					if (mail != null) {
						// Got document and recipient -> generate QR code and send mail
						final SOAPMessage soapMessage = transaction.data().soapRqMessage();
						// Looks up the document's attachment in the SOAP request by UUID, with
						// true as the third argument.
						final AttachmentPart attachment = (AttachmentPart) document.attachmentForUUID(soapMessage, transaction.stl(), true);

						File qrFile = null;
						try {
							// generate QR code
							final byte[] qrCode = generateQRCode(transaction, attachment, document);

							// send mail
							sendMail(document, mail, qrCode, "QrCode_" + System.currentTimeMillis() + ".png");

						} catch (final Exception e) {
							e.printStackTrace();
							transaction.stl().warn("Was not able to send the mail", e);
						} finally {
							if (qrFile != null) {
								qrFile.delete();
							}
						}
					}
				}
			}

		} else {
			transaction.stl().info("No Documents");
		}
		return HandlerTerminationCondition.CONTINUE;
	}

	/**
	 * Creates a JWT from the document's unique id and patient id and appends it to url as the
	 * jwt_token query parameter. The resulting link is encoded as a 300x300 QR code and returned
	 * as PNG bytes.
	 */
	private byte[] generateQRCode(XdsTransactionInstance transaction, AttachmentPart attachment, XdsDoc document) throws Exception {
		byte[] ret = null;

		transaction.stl().debug("Start to generate QR code");

		final String documentUniqueID = (String) XdsDoc.T_UniqueID.read(document, true).value();
		final String patientID = (String) XdsDoc.T_PatId.read(document, true).value();

		// The key loaded in classLoaded must be an RSA key for this cast to succeed.
		JWTCreator creator = new JWTCreator(cert, (RSAPrivateKey) key);
		String CovidStatusUrl = url;
		// Purpose-of-use values are fixed here; only the subject value varies per document.
		JWTVerifier.PurposeOfUse pou = new JWTVerifier.PurposeOfUse("999", "2.16.840.1.113883.6.2", "Covid Status Request");
		JWTVerifier.SubjectValue sv = new JWTVerifier.SubjectValue(JWTVerifier.SubjectValueType.XADPIT_DocumentUniqueID, patientID, documentUniqueID);
		String jwt = creator.create(CovidStatusUrl, issuer, pou, sv, homeID, expTimeInHours);

		final String s = url + "?jwt_token=" + jwt;

		transaction.stl().info("JWT created");
		transaction.stl().info("pid:" + patientID + " docid:" + documentUniqueID + " homeID:" + homeID);

		if ((s != null) && !s.isEmpty()) {

			final QRCodeWriter qrWriter = new QRCodeWriter();
			// ZXing fits the symbol into the requested 300x300 pixels, so a longer token gives a
			// denser code at the same image size.
			final BitMatrix matrix = qrWriter.encode(s, BarcodeFormat.QR_CODE, 300, 300);

			// write matrix
			try (final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				// The default MatrixToImageConfig renders black modules on a white background.
				MatrixToImageWriter.writeToStream(matrix, "PNG", baos, new MatrixToImageConfig());
				ret = baos.toByteArray();
			}
		}
		return ret;
	}

	private File writeQRCode(byte[] qrData) throws Exception {
		// Writes the bytes to a PNG file with a random UUID name in the user's home directory; the
		// caller owns the file and must delete it.
		final File qrFile = new File(System.getProperty("user.home"), UUID.randomUUID() + ".png");
		final FileOutputStream fout = new FileOutputStream(qrFile);
		fout.write(qrData);
		fout.close();
		return qrFile;
	}

	/**
	 * Builds a one-recipient message with the PNG as its only attachment and configures
	 * EmailSender with the SMTP and proxy settings from classLoaded. The body comes from the
	 * template file if one is configured, otherwise from the built-in German HTML.
	 */
	private void sendMail(XdsDoc document, String recipient, byte[] bytesQrCode, String qrCodeFileName) throws Exception {
		final EmailContentConfiguration emailSenderContentConfiguration = new EmailContentConfiguration();
		emailSenderContentConfiguration.setFromAddress(fromAddress);
		emailSenderContentConfiguration.setFromName(fromName);
		emailSenderContentConfiguration.setSubject(mailSubject);

		final List<String> mails = new ArrayList<>();
		mails.add(recipient);
		emailSenderContentConfiguration.setToAddresses(mails);
		emailSenderContentConfiguration.setContentType(mailContentType);

		final List<EmailContentAttachmentBase> attachments = new ArrayList<EmailContentAttachmentBase>();
		attachments.add(new EmailContentAttachmentBytes(bytesQrCode, qrCodeFileName));
		emailSenderContentConfiguration.setAttachments(attachments);

		final EmailSender emailSender = new EmailSender(mailServer, mailPort, mailUser, mailPassword, mailTls, mailStarttls, mailAuth, mailDebug);
		emailSender.setMailPortProxy(mailProxyPort);
		emailSender.setMailPwdProxy(mailProxyPassword);
		emailSender.setMailServerProxy(mailProxyServer);
		emailSender.setMailUserProxy(mailProxyUser);
		emailSender.setTrustedHosts(mailTrustedHosts);
		emailSender.setTimeout(mailTimeout);
		emailSender.setConnectionTimeout(mailConnectionTimeout);

		final String pathToContentTemplateFile = mailContentTemplateFile;

		String content = "";

		String patientName = "";
		String title = "";
		String sUntil = "";
		String sBirthdate = "";

		// Entries look like "PID-5|A^B", which becomes the name "A B", or "PID-7|19800131" for the
		// birthdate. A later entry with the same prefix overwrites an earlier one.
		final List<String> sourcePatientInfos = (List<String>) XdsDoc.T_SourcePatientInfo.getXValue(document).value();
		if (sourcePatientInfos != null) {
			String birthdate = "";
			for (final String patientInfo : sourcePatientInfos) {
				if (patientInfo.startsWith("PID-5")) {
					patientName = patientInfo.replace("PID-5|", "").replace("^", " ");
				}
				if (patientInfo.startsWith("PID-7")) {
					birthdate = patientInfo.replace("PID-7|", "");
				}
				if (patientInfo.startsWith("PID-8")) {
					title = patientInfo.replace("PID-8|", "");
				}
			}
			final XdsValueDate untilValue = XdsDoc.T_ServiceStopTime.getXValue(document);
			// An absent service stop time leaves the validity text empty instead of failing.
			final Date until = (untilValue != null) ? untilValue.value() : null;
			final SimpleDateFormat sdformat = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
			sUntil = (until != null) ? sdformat.format(until) : "";

			// "19800131" parses to a date that prints as "31.01.1980". With no PID-7 entry the
			// empty string fails to parse, and the ParseException ends this mail in the caller's
			// catch.
			final Date bDate = new SimpleDateFormat("yyyyMMdd").parse(birthdate);
			final SimpleDateFormat bdformat = new SimpleDateFormat("dd.MM.yyyy");
			sBirthdate = bdformat.format(bDate);
		}

		if ((pathToContentTemplateFile != null) && !pathToContentTemplateFile.isEmpty()) {
			// The whole template file is read as UTF-8 and its lines are joined with the platform
			// line separator.
			String emailContentTemplate = Files.readAllLines(Paths.get(pathToContentTemplateFile), StandardCharsets.UTF_8).stream().collect(Collectors.joining(System.getProperty("line.separator")));

			final HashMap<String, String> valuesMap = new HashMap<>(0);

			valuesMap.put(TEMPLATE_VALUE_CONTENT_ID, qrCodeFileName);
			// The name is HTML-escaped only when isHtmlContentType holds, so plain-text templates
			// get it unchanged.
			valuesMap.put(TEMPLATE_VALUE_PATIENT_NAME, isHtmlContentType() ? StringEscapeUtils.escapeHtml4(patientName) : patientName);
			valuesMap.put(TEMPLATE_VALUE_BIRTHDATE, sBirthdate);
			valuesMap.put(TEMPLATE_VALUE_SERVICE_STOP_TIME, sUntil);

			content = emailContentTemplate;
			if ((valuesMap != null) && !valuesMap.isEmpty()) {
				// StrSubstitutor replaces ${key} placeholders found in the map and leaves any
				// unknown placeholder text as it is.
				final StrSubstitutor sub = new StrSubstitutor(valuesMap);
				content = sub.replace(emailContentTemplate);
			}
		} else {
			content = "<html><head></head><body><div>Bitte QR Code scannen um Status abzufragen</div>" + "<img style=\"padding:20px\" src=\"cid:" + qrCodeFileName + "\"/></body></html>";
			// PID-8 chooses the salutation: "m" or "f" in any case gives a gendered greeting, and
			// anything else, including an empty title, gives none.
			if (title.toLowerCase().equals("m")) {
				content = "<html><head></head><body><div>Sehr geehrter Herr ";
			} else if (title.toLowerCase().equals("f")) {
				content = "<html><head></head><body><div>Sehr geehrte Frau ";
			} else {
				content = "<html><head></head><body><div>";
			}
			// The name is trimmed for the greeting but not for the Name line further down; both
			// are HTML-escaped.
			content += StringEscapeUtils.escapeHtml4(patientName.trim()) + ",</br></br>";
			content += "wir freuen uns Ihnen mitteilen zu dürfen, dass wir Ihnen einen QR-Code zur Zutrittsberechtigung erstellt haben.<br/>";
			content += "Der QR-Code hat eine Gültigkeit bis " + sUntil + " Uhr.<br/>";
			content += "Bitte legen Sie diesen QR-Code bei Bedarf digital oder ausgedruckt vor.</div>";
			content += "<img style=\"padding:20px\" src=\"cid:" + qrCodeFileName + "\"/>";
			content += "<div>Durch Scannen dieses QR-Codes werden die folgenden Personendaten, sowie Ihre Zutrittsberechtigung angezeigt:<br/><br/>";
			content += "Name: <b>" + StringEscapeUtils.escapeHtml4(patientName) + "</b><br/>";
			content += "Geburtsdatum: <b>" + sBirthdate + "</b><br/><br/>";
			content += "Ihren medizinische Laborbefund erhalten Sie vom testenden Institut.<br/>";
			content += "Bleiben Sie Gesund.<br/><br/>";
			content += "Mit freundlichen Grüßen.<br/>";
			content += "Ihr Muster-Team</div></body></html>";

			// Umlaut conversion
			content = content.replaceAll("Ä", "&Auml;").replaceAll("ä", "&auml;");
			// Umlauts and ß in the fixed German text become named HTML entities, the same form
			// escapeHtml4 already produced for the name.
			content = content.replaceAll("Ö", "&Ouml;").replaceAll("ö", "&ouml;");
			content = content.replaceAll("Ü", "&Uuml;").replaceAll("ü", "&uuml;");
			content = content.replaceAll("ß", "&szlig;");

		}
		// Uses the SMTP session settings set above and the body chosen by the template or built-in
		// branch.
		emailSender.execute(emailSenderContentConfiguration, content);
	}

	private boolean isHtmlContentType() {
		// A null content type counts as HTML; "text/plain" gives false, while the default
		// "text/html; charset=UTF-8" gives true.
		return (mailContentType == null) || mailContentType.toLowerCase().contains("html");
	}

	/**
	 * Prints five path forms for each entry of a fixed directory; listFiles returns null when the
	 * path is not a readable directory, and the loop then throws NullPointerException.
	 */
	public static void main(String[] args) throws Exception {

		final File f = new File("C:\\Users\\jdoe\\Desktop");

		final File[] files = f.listFiles();
		for (final File file : files) {
			System.out.println(file.getAbsolutePath());
			System.out.println(file.getCanonicalPath());
			System.out.println(file.getName());
			System.out.println(file.getParent());
			System.out.println(file.getPath());
		}

	}

}
