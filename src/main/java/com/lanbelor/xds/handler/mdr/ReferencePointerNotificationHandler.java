/*
 * After an XDS submission response, sends ORU^R01 notifications about the submitted documents to
 * configured HL7 v2 subscribers. classLoaded reads the configuration once: it builds an ORUCreator
 * from filter resources and attributes (defaulting to version "2.5" and charset "8859/1") and
 * builds the subscriber list. executeSubmitRsp works only on a successful submission. For each
 * document it derives institution ids from the authorInstitution values and picks the subscribers
 * whose institutions overlap with them. It then builds one message per subscriber and sends it
 * pipe-encoded. Failures are turned into SException; otherwise the handler chain continues.
 */
package com.lanbelor.xds.handler.mdr;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.hl7.client.IIResource;
import com.lanbelor.susi.hl7.v2.client.HL7V2Client;
import com.lanbelor.xds.handler.XdsSubmitRspHandler;
import com.lanbelor.xds.parser.XdsStatusParser;
import com.lanbelor.xds.parser.XdsSubmitRqParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ReferencePointerNotificationHandler extends XdsSubmitRspHandler
{
    private ORUCreator oruCreator; 
    /**
     * Null when no ORUSubscribers resource is configured.
     */
    private List<HL7Subscriber> oruSubscribers;
    
    @Override
    public void classLoaded() throws CodeSystemException
    {
        super.classLoaded();
        
        // Any configuration error, including a failed cast of a resource, is wrapped into
        // CodeSystemException, so the class fails to load instead of running half-configured.
        try 
        {
            //-----------------------------------------------------------------
            // Load Creator and its Parameters
            this.oruCreator = new ORUCreator(
                                (IIResource) handler().filter().resource ("senderDevice"      ),      //  senderDevice
                                (IIResource) handler().filter().resource ("senderOrganization"),      //  senderOrganization
                                (List) handler().filter().domains  ("sourceDomains"     ).list().stream().map(Domain::domain).collect(Collectors.toList()),                      //  sourceDomains
                                handler().filter().domain   ("svnrDomain"        ).domain(),                      //  svnrDomain
                                handler().getAttrVal("hl7Version", "2.5"),               //  hl7Version
                                handler().getAttrVal("charset"   , "8859/1"  ));    //  charset      
            
            //-----------------------------------------------------------------
            // Load Subscribers 
            SusiResource oruSubscribersResource = handler().filter().resource ("ORUSubscribers");
            if(oruSubscribersResource != null)
            {
                this.oruSubscribers = new ArrayList<>();
                // Each child is cast to SusiResource. Only CodeItem children of its institutions
                // entry count, and their values become the subscriber's institution ids.
                for(CodeObject codeObject : oruSubscribersResource.getChilds())
                {
                    SusiResource subscriber = (SusiResource) codeObject;
                    this.oruSubscribers.add(new HL7Subscriber(
                                            (HL7V2Client)subscriber.getCI("hl7v2Client"    ),
                                           (IIResource)subscriber.getCI("deviceId"        ),
                                           (IIResource)subscriber.getCI("organizationId"  ),
                                           (List) subscriber.getCI("institutions").getChilds().stream()
                                                                                       .filter(CodeItem.class::isInstance)
                                                                                       .map(CodeItem.class::cast)
                                                                                       .map(CodeObject::getValue)
                                                                                       .collect(Collectors.toList())
                    ));
                }
            }
        }
        catch(Exception e)
        {
            throw new CodeSystemException("Configuration could not be loaded!", e);
        }
    }
    
    @Override
    protected HandlerTerminationCondition executeSubmitRsp(XdsTransactionInstance trans) throws SException
    {
        XdsStatusParser submitRspParser = trans.submitResponseParser();
        try
        {
            // A failed submission is treated as an error. The exception is wrapped into SException
            // below instead of being skipped silently.
            if(submitRspParser.failed()) throw new Exception("Submission failed, no notification.");

            // The patient must already be cached on the transaction under this key; without it no
            // document gets a notification.
            Patient patient = (Patient)trans.data().cachedObjects().get("XDS_SUBMISSION_PATIENT");
            if(patient == null) throw new Exception("No Cached Patient Found, Notification can not be sent!");

            XdsSubmitRqParser submitRqParser = trans.submitRequestParser();
            // A document without usable author institutions is only logged and skipped, so the
            // remaining documents are still processed.
            for(XdsDoc doc: submitRqParser.getDocs())
            {
                XdsValueStringList authorInstitution = XdsDoc.T_AuthorInstitution.read(doc, false);
                if(authorInstitution == null || authorInstitution.value() == null || ((List) authorInstitution.value()).size() == 0)
                {
                    trans.stl().warn("No AuthorInstitution Found, Do nothing!");
                    continue;
                }
                
                // Each XON value is reduced to an institution id; null values drop out. A value
                // with too few components throws, which aborts the whole loop through the catch
                // below.
                List<String> insitutionIds = (List) ((List<String>) authorInstitution.value()).stream()
                                                                      .map(ReferencePointerNotificationHandler::getInsituationId)
                                                                      .filter(Objects::nonNull)
                                                                      .collect(Collectors.toList());
                trans.stl().info("Selected Institutions: " + insitutionIds);
                
                if(insitutionIds == null || insitutionIds.size() == 0) 
                {
                    trans.stl().warn("No AuthorInstitution Found, Do nothing!");
                    continue;
                }

                // Collect a list of destinations that should be notified
                List<HL7Subscriber> selectedSubscribers = oruSubscribers.stream()
                                                                        .filter(x->x.isMatch(insitutionIds))
                                                                        .collect(Collectors.toList());
                trans.stl().info("Selected Subscribers: " + selectedSubscribers);
            
                if(selectedSubscribers == null || selectedSubscribers.size() == 0)
                {
                    trans.stl().info("No destination Found to be notified, Do nothing!");
                    continue;
                }

                trans.stl().info("Sending Notifications");
                // One message is built per subscriber, with that subscriber's device and
                // organization as receiver, so each copy gets its own control ID.
                for(HL7Subscriber subscriber: selectedSubscribers)
                {
                    Message oru = oruCreator.createORUMessage(doc, patient, subscriber.deviceId, subscriber.organizationId);
                    subscriber.hl7v2Client.send(trans.stl(), (new PipeParser()).encode(oru), true);
                }
                trans.stl().info("Notifications sent successfully.n ");
            }
        }
        catch(Exception e)
        {
            // An SException is rethrown unchanged. Any other exception is wrapped with the
            // handler's configuration hierarchy attached.
            if(e instanceof SException)  throw (SException) e;
            throw new SException(SExceptionInfo.GenericProcessingException, "Unable to generate and send Notification.", handler().buildCfgHierarchyInfo(), e);
        }            
        return HandlerTerminationCondition.CONTINUE;
    }
    
    /**
     * Builds the institution id from an XON value: the organization identifier (component 10),
     * prefixed with the assigning authority (component 6) as an OID if one is present.
     */
    private static String getInsituationId(String value)
    {
        // Splits on ^ and needs at least 10 components; trailing empty components are dropped by
        // split, so an empty component 10 also fails. For example,
        // Hospital^^^^^&1.2.3&ISO^^^^12345 gives authority 1.2.3 (the middle part of component 6)
        // and returns urn:oid:1.2.3.12345. With a blank authority it returns just 12345.
        String ret = null;
        if(value != null)
        {
            String[] components = value.split("\\^");
            if(components.length < 10) throw new IllegalArgumentException("The institution can not be parsed!");
            // When component 6 contains &, the part after the first & is taken as the authority;
            // otherwise the whole component is used.
            String authority = (components[5] != null && components[5].contains("&")) ? components[5].split("&", -1)[1] : components[5];
            ret = ((authority != null && authority.trim().length() > 0) ? "urn:oid:" + authority + "." + components[9]: components[9]);
        }
        return ret;
    }
    
    /**
     * Holds one configured receiver: the client used to send, the receiver identifiers placed in
     * MSH-5 and MSH-6, and the institution ids it subscribes to.
     */
    class HL7Subscriber
    {
        private List<String> institutions;
        private HL7V2Client hl7v2Client;
        private IIResource deviceId;
        private IIResource organizationId;
        
        HL7Subscriber(HL7V2Client hl7v2Client, IIResource deviceId, IIResource organizationId, List<String> institutions)
        {
            this.hl7v2Client = hl7v2Client;
            this.deviceId = deviceId;
            this.organizationId = organizationId;
            this.institutions = institutions;
        }
        
        /**
         * True when any non-null institution of this subscriber appears in the given list. For
         * example, institutions [A, B] match [B, C]. A null list on either side gives false.
         */
        boolean isMatch(List<String> list)
        {
            boolean ret = false;
            if(list != null && this.institutions != null)
                ret = this.institutions.stream().filter(x->x!= null && list.contains(x)).findAny().isPresent();
            return ret;
        }

        @Override
        public String toString ()
        {
            return new ToStringBuilder (this).append ("institutions", institutions).append ("hl7v2Client", hl7v2Client).append ("deviceId", deviceId).append ("organizationId", organizationId).toString ();
        }
    }
}
