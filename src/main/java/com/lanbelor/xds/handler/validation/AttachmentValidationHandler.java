/*
 * Starts, for each submit request, a background validation of the submitted documents' XML
 * attachments, and lets the request continue. classLoaded reads the configuration to build the
 * validators and their metadata selectors, the optional sampling frequency, a child audit handler
 * and a fixed-size thread pool. executeSubmitRq makes a copy of the transaction with its own STL
 * logger and hands validate to the pool. validate matches each document against each validator,
 * lets match decide whether to sample it, validates the parsed attachment and logs the report; if
 * an audit handler exists, it fills the ADM_CDA_VAL_ keys through setAuditAttributes and runs the
 * audit. The counters total and hits are shared by all worker threads.
 */
package com.lanbelor.xds.handler.validation;

import ca.uhn.hl7v2.HL7Exception;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.susi.security.handler.SusiAuditHandler;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.xds.STLFacSoapXds;
import com.lanbelor.xds.handler.XdsSubmitRqHandler;
import com.lanbelor.xds.handler.selector.XdsDocumentMetadaSelector;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.validation.schematron.svrl.FailedAssert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * The Class AttachmentValidationHandler.
 * Validates the attachments of submitted documents asynchronously against the
 * configured schema and schematron validators and optionally sends audits
 * with the validation outcome.
 */
public class AttachmentValidationHandler extends XdsSubmitRqHandler {

	/** The Constant AUDIT_KEY_PREFIX. */
	private static final String AUDIT_KEY_PREFIX = "ADM_CDA_VAL_";
	
	/** The Constant SCH_ERROR_ROLES. */
	private static final HashSet<String> SCH_ERROR_ROLES = new HashSet<String>(Arrays.asList("ERROR", "FATAL"));
	
	/** The logger. */
	private static Logger logger = LogManager.getLogger(AttachmentValidationHandler.class);
	
	/** The stl factory. */
	private STLFacSoapXds stlFactory = null;
	
	/** The validators. */
	private List<AttachmentValidator> validators = null;
	
	/** The audit handler. */
	private SusiHandler auditHandler = null;
	
	/** The total. */
	private AtomicInteger total;
	
	/** The hits. */
	private AtomicInteger hits;
	
	/** The frequency. */
	private Double frequency;
	
	/** The executor service. */
	private ThreadPoolExecutor executorService = null;
	
	
	/**
	 * Each validator's key is its display text, or its key when the display is null; the
	 * schematron and schema file names are resolved through dataFileCore. Any exception, including
	 * the frequency range error thrown inside the try, comes out wrapped in a CodeSystemException
	 * with the configuration message.
	 */
	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		this.validators = new ArrayList<>();
		try {
			ArrayList<CodeObject> validatorsResource = this.handler().filter().resource("validators").getChilds();
			for (CodeObject validatorResource : validatorsResource) {
				AttachmentValidator validator = new AttachmentValidator(validatorResource.getDisplay()!=null?
										validatorResource.getDisplay():validatorResource.getKey(), 
										handler().dataFileCore(validatorResource.getAttrVal("schematronFile")),
										handler().dataFileCore(validatorResource.getAttrVal("schemaFile")));
				ArrayList<CodeObject> xdsDocumentMetadaSelectorsResource = validatorResource.getCI("xdsDocumentMetadataSelectors")
						.getChilds();
				for (CodeObject selectorResource : xdsDocumentMetadaSelectorsResource) {
					XdsDocumentMetadaSelector xdsDocumentMetadaSelector = new XdsDocumentMetadaSelector();
					xdsDocumentMetadaSelector.parseSelector((SusiResource)selectorResource);
					validator.getXdsDocumentMetadaSelectors().add(xdsDocumentMetadaSelector);
				}
				this.validators.add(validator);
			}
			this.total = new AtomicInteger();
			this.hits = new AtomicInteger();
			// frequency is the target percentage of matching documents to validate and must be
			// within 1..99. When the attribute is absent, the field stays as it was.
			if (this.handler().getAttrVal("frequency") != null) {
				this.frequency = Double.parseDouble(this.handler().getAttrVal("frequency"));
				if (this.frequency < 1 || this.frequency > 99) {
					throw new CodeSystemException("Frequency should be between 1 and 99");
				}
			}
			// The audit handler is any child handler whose execution class is SusiAuditHandler;
			// when there is none, auditHandler is null and no audits are sent.
			this.auditHandler = this.handler().getChilds().stream().filter(SusiHandler.class::isInstance)
					.map(SusiHandler.class::cast).filter(x -> x.executionClass().equals(SusiAuditHandler.class.getName()))
					.findAny().orElse(null);
			// On a reload the previous pool is shut down, which lets its already queued tasks
			// finish.
			if (this.executorService != null) {
				this.executorService.shutdown();
			}
			// threadNumber defaults to 3 and is used for both the core and the maximum pool size,
			// with room for 50 waiting tasks.
			int threadNumber = Integer.parseInt(this.handler().getAttrVal("threadNumber", "3"));
		    this.executorService = new ThreadPoolExecutor(threadNumber, threadNumber, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(50));
		    // When all threads are busy and 50 tasks are queued, the thread calling submit sleeps
		    // one second and then calls execute again. That call can be rejected again, which
		    // repeats the wait.
		    this.executorService.setRejectedExecutionHandler(new RejectedExecutionHandler() {
				@Override
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
					logger.info(CommandUtils.currentTime()+"[OK]AttachmentValidationHandler: Order Rejected ");
					logger.info(CommandUtils.currentTime()+"[OK]AttachmentValidationHandler: Waiting for a second !!");
			        try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			        logger.info(CommandUtils.currentTime()+"Lets add another time : " + r.toString());
			        executor.execute(r);
				}
		    });
		} catch (Exception e) {
			throw new CodeSystemException("Unable to parse the Handler configuration", e);
		}
	}

	@Override
	protected HandlerTerminationCondition executeSubmitRq(XdsTransactionInstance trans) throws SException {
		// validators is null only before classLoaded has run; an empty list still goes on to
		// schedule a task.
		if (this.validators == null) {
			trans.stl().info(CommandUtils.currentTime()+": NO validators defined, do nothing!");
			return HandlerTerminationCondition.CONTINUE;
		}
		// The factory is built once, from the first transaction's STL settings, and reused for
		// every later task.
		if (this.stlFactory == null) {
			this.stlFactory = new STLFacSoapXds(trans.stl().getType(), trans.stl().getDevice(), trans.stl().getActor(), 
					trans.stl().getAction(), trans.stl().getActorInstance(), trans.stl().getCurrentThreadPolicy());
		}
		try {
			trans.stl().info(CommandUtils.currentTime()+": Creating the Validation Task!");
			STL stl = this.stlFactory.instantiate();
			stl.contextID(trans.stl().contextID());
			// The copy gets a fresh STL with the same context ID, so its background log lines can
			// be matched to the request. USER_ID is stored as "handlerKey@serviceKey" before the
			// task is submitted, and setAuditAttributes keeps it.
			XdsTransactionInstance clonedTransaction = this.cloneTransaction(trans, stl);
			clonedTransaction.data().cachedObjects().put("ADM_CDA_VAL_USER_ID", trans.actHandlerExecuted().getKey()+"@"+trans.service().getKey());
			// The returned Future is ignored; validate catches and logs its own failures.
			this.executorService.submit(() -> {validate(clonedTransaction);});
			trans.stl().info(CommandUtils.currentTime()+": Validation Task created!");
		} catch (Exception e) {
			trans.stl().warn(CommandUtils.currentTime()+": An error happened when creating the validation task", e);
		}
		return HandlerTerminationCondition.CONTINUE;
	}
	
	/**
	 * Validate.
	 *
	 * @param trans the trans
	 */
	private void validate(XdsTransactionInstance trans) {
		// The STL was created on the request thread, so its creation date is reset to the time the
		// task actually runs.
		STL stl = trans.stl();
		stl.getCreaDate().setValue(System.currentTimeMillis());
		stl.info(CommandUtils.currentTime()+": "+this.validators.size()+" validators defined, processing the documents!");
		try {
			XdsDocs documents = trans.submitRequestParser().getDocs();
			SOAPMessage rqMsg = trans.data().soapRqMessage();
			for (XdsDoc doc : documents) {
				String id = (String)XdsDoc.T_ID.read(doc, true).value();
				stl.info(CommandUtils.currentTime()+": Processing  Document: "+id);
				stl.startPart(AttachmentValidationHandler.class, "Validating "+id);
				try {
					// The attachment is parsed at most once per document, on the first sampled
					// validator, and reused by the later validators.
					Document attachement = null;
					for (AttachmentValidator validator : this.validators) {
						stl.info(CommandUtils.currentTime()+": Matching the Document against the validator "+validator.getKey());
						// total counts every selector match, while hits counts only the matches
						// that match() picked for validation.
						if (validator.match(doc, stl)) {
							this.total.incrementAndGet();
							stl.info(CommandUtils.currentTime()+": The Document matches the validator selectors");
							if (match(stl)) {
								hits.incrementAndGet();
								Exception error = null;
								AttachmentValidatonReport report = null;
								try {
									if (attachement == null) {
										AttachmentPart attachmentPart = ((AttachmentPart)doc.attachmentForUUID(rqMsg, stl, true));
										attachement = new XmlReader().read(attachmentPart.getRawContentBytes());
									}
									stl.info(CommandUtils.currentTime()+": Validating the Document against the validator "+ validator.getKey());
									long start = System.currentTimeMillis();
									report = validator.validate(attachement, stl);
									stl.info(CommandUtils.currentTime()+": Document Validation ends in "+(System.currentTimeMillis()-start)+" ms");
								} catch (Exception e) {
									error = e;
									throw e;
								} finally {
									if (report != null) {
										stl.info(CommandUtils.currentTime()+": A report was generated");
										stl.addContent(STLLevel.DEBUG, new STLContentString(report.toString(), "Validation Report"));
									} else {
										stl.warn(CommandUtils.currentTime()+": No Report was returned!");
									}
									// The audit is sent whether validation succeeded or failed,
									// and the outcome attributes reflect which case happened.
									if (this.auditHandler != null) {
										stl.info(CommandUtils.currentTime()+": Audit Handler defined, sending Audits...");
										SusiHandlerExecutionCallBack<SusiTransactionInstance> callBack;
										stl.info(CommandUtils.currentTime()+": Setting Audits Outcome Attributes");
										setAuditAttributes(doc, trans, report, error);
										try {
											callBack = this.auditHandler.getSingletonExecutionClass();
										} catch (CodeSystemException e) {
											throw new SException(SExceptionInfo.UnableToLoadHandlerExecutionClass, this.auditHandler.executionClass() + ", " + e.getMessage(), this.handler().buildCfgHierarchyInfo(), e);
										}
										stl.info(CommandUtils.currentTime()+": Audit Sender created");
										stl.info(CommandUtils.currentTime()+": Sending Audits...");
										callBack.execute(trans);
										stl.info(CommandUtils.currentTime()+": Audits sent successfully");
									}
								}
							} else {
								stl.info(CommandUtils.currentTime()+": The Document was not selected for Validation!");
							}
						} else {
							stl.info(CommandUtils.currentTime()+": The Document does NOT match the validator selectors");
						}
					}
				} finally {
					stl.stopActPart();
				}				
			}
		} catch (Exception e1) {
			stl.error(CommandUtils.currentTime()+": Document could not be validated");
			stl.addException(STLLevel.ERROR, new STLException(e1, "Document could not be validated"));
		} finally {
			// The collected log is committed once per task, whatever the outcome.
			stl.commitCatched();
		}
	}
	
	/**
	 * Match.
	 *
	 * @param stl the stl
	 * @return true, if successful
	 */
	private synchronized boolean match(STL stl) {
		boolean ret = true;
		if (this.frequency != null && this.total.get() > 0) {
			int totalCount = this.total.get();
			int hitcount = this.hits.get();
			double percentage = (hitcount * 1.0 / totalCount)*100;
			ret = percentage < this.frequency;
			stl.info(CommandUtils.currentTime()+": Total Count: "+totalCount);
			stl.info(CommandUtils.currentTime()+": Hit Count: "+hitcount);
			stl.info(CommandUtils.currentTime()+": Percentage: "+percentage);
			stl.info(CommandUtils.currentTime()+": Decision: "+ ret);
		}
		return ret;
	}
	
	/**
	 * Sets the audit attributes.
	 *
	 * @param doc the doc
	 * @param trans the trans
	 * @param report the report
	 * @param error the error
	 * @throws SException the s exception
	 * @throws HL7Exception the HL 7 exception
	 */
	private static void setAuditAttributes(XdsDoc doc, XdsTransactionInstance trans, AttachmentValidatonReport report, Exception error) throws SException, HL7Exception {
		if (trans == null || doc == null) {
			throw new IllegalArgumentException("audit and document should NOT null!");
		}
		// Audit keys from a previous document are cleared, except the user ID.
		trans.data().cachedObjects().keySet().removeIf(k -> String.valueOf(k).startsWith(AUDIT_KEY_PREFIX)
				&& !String.valueOf(k).equals(AUDIT_KEY_PREFIX+"USER_ID"));
		// Only the first author institution is recorded.
		XdsValueStringList institutions = XdsDoc.T_AuthorInstitution.read(doc, false);
		if (institutions != null && institutions.value() != null && institutions.value().size() > 0) {
			trans.data().cachedObjects().put(AUDIT_KEY_PREFIX+"AUTHOR_INSTITUTION", institutions.value().get(0));
		}
		trans.data().cachedObjects().put(AUDIT_KEY_PREFIX+"PATIENT_ID", StringEscapeUtils.unescapeXml((String)XdsDoc.T_PatId.read(doc, true).value()));
		trans.data().cachedObjects().put(AUDIT_KEY_PREFIX+"UNIQUE_ID", XdsDoc.T_UniqueID.read(doc, true).value());
		// TYPE_CODE first gets the node representation and is then replaced by the classification
		// value when that value is not null.
		XdsValueClassification typeCode = XdsDoc.T_TypeCode.read(doc, false);
		if (typeCode != null) {
			trans.data().cachedObjects().put(AUDIT_KEY_PREFIX+"TYPE_CODE", typeCode.getNodeRepresentation());
		}
		if (typeCode != null && typeCode.getValue() != null) {
			trans.data().cachedObjects().put(AUDIT_KEY_PREFIX+"TYPE_CODE", typeCode.getValue());
		}
		if (report != null) {
			trans.data().cachedObjects().put(AUDIT_KEY_PREFIX+"EVENT_OUTCOME_INDICATOR", "0");
			// One counter is shared by the XSD and schematron entries, so the numbering runs on:
			// two schema errors and one failed assert give TYPE[0], TYPE[1] = "XSD" and TYPE[2] =
			// "SCH".
			AtomicInteger index = new AtomicInteger();
			if (report.getSchemaValidationReport() != null && report.getSchemaValidationReport().getAllErrors() != null) {
				report.getSchemaValidationReport().getAllErrors().forEach(x -> setValidationAttributes(trans, "XSD", x.getXpath(), 
						x.getCause(), index));
			}
			if (report.getSchematronValidationReport() != null && report.getSchematronValidationReport()
					.getActivePatternAndFiredRuleAndFailedAssert() != null) {
				// Only failed asserts whose role, in upper case, is ERROR or FATAL are recorded;
				// asserts without a role are skipped.
				report.getSchematronValidationReport().getActivePatternAndFiredRuleAndFailedAssert().stream()
					.filter(FailedAssert.class::isInstance).map(FailedAssert.class::cast)
					.filter(x -> x.getRole() != null && SCH_ERROR_ROLES.contains(x.getRole().toUpperCase()))
					.forEach(x -> setValidationAttributes(trans, "SCH", x.getLocation(), x.getText(), index));
			}
		} else if (error != null) {
			trans.data().cachedObjects().put(AUDIT_KEY_PREFIX+"EVENT_OUTCOME_INDICATOR", "2");
			String errorMessage = null;
			// For an SException the text comes from its info object rather than from getMessage.
			if (error instanceof SException) {
				errorMessage = ((SException)error).getInfo().getText();
			} else {
				errorMessage = error.getMessage();
			}
			trans.data().cachedObjects().put(AUDIT_KEY_PREFIX+"ERROR_MSG", errorMessage);
		}
	}
	
	
	/**
	 * Sets the validation attributes.
	 *
	 * @param trans the trans
	 * @param type the type
	 * @param location the location
	 * @param text the text
	 * @param index the index
	 */
	private static void setValidationAttributes(XdsTransactionInstance trans, String type, String location, String text, AtomicInteger index) {
		// An entry with a null type, location or text is skipped without using up an index number.
		if (type != null && location != null && text != null) {
			int i = index.getAndIncrement();
			trans.data().cachedObjects().put(AUDIT_KEY_PREFIX+"TYPE" + "[" + i + "]", type);
			trans.data().cachedObjects().put(AUDIT_KEY_PREFIX+"LOCATION" + "[" + i + "]", location);
			trans.data().cachedObjects().put(AUDIT_KEY_PREFIX+"MESSAGE" + "[" + i + "]", text);
		}
	}
		
	/**
	 * Clone transaction.
	 *
	 * @param trans the trans
	 * @param stl the stl
	 * @return the xds transaction instance
	 * @throws SException the s exception
	 */
	private XdsTransactionInstance cloneTransaction(XdsTransactionInstance trans, STL stl) throws SException {
		// A null input returns null. The copy is built on the request's data object, transaction
		// and service with the new STL, and it starts with the request's exception and
		// partial-exception lists.
		XdsTransactionInstance ret = null;
		if (trans != null) {
			ret = new XdsTransactionInstance(trans.data(), trans.transaction(), stl, trans.service());
			ret.exceptions().addAll(trans.exceptions());
			ret.partialExceptions().addAll(trans.partialExceptions());
		}
		return ret;
	}
}
