/*
 * Decides which XCA communities and endpoints an initiating-gateway query, retrieve or XCDR submit
 * must be sent to, and builds one XcaCommunityRq per target. For patient-ID queries, the received
 * ID may first be mapped into a configured local domain through a separate PIX client, then
 * resolved through PIX, PDQ, XCPD or passed through unchanged, and each resulting identifier's
 * domain selects a configured community. Home-community queries, retrieves and submits pick the
 * endpoint from community configuration: a static routing WSE, a local registry or repository when
 * useXDSLocal applies, or the community's xcaRspWSE, which a true xdsDirect flag redirects to a
 * registry or repository call. classLoaded must run first because it fills the settings fields
 * that every other method reads, and every path ends in addXcaCommunityRq.
 */
package com.lanbelor.xds.handler.xca;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.config.interfaces.xds.XdsISourceResource;
import com.lanbelor.config.interfaces.xds.XdsRepositoryResource;
import com.lanbelor.exception.InternalExternalException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Client;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.hl7.PatID;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.susi.core.resource.community.CommunityCfgImpl;
import com.lanbelor.susi.core.resource.domain.DomainImpl;
import com.lanbelor.susi.core.resource.domain.DomainsImpl;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.hl7.client.PdqV3ClientResource;
import com.lanbelor.susi.hl7.client.PixV3ClientResource;
import com.lanbelor.susi.security.transaction.SusiSoapSecurityTransaction;
import com.lanbelor.xds.parser.XdsQueryRqParser;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.XdsSubmitRqParser;
import com.lanbelor.xds.parser.obj.XdsISeriesItem;
import com.lanbelor.xds.parser.obj.XdsIStudyItem;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.util.XdsIdentifier;
import com.lanbelor.xds.query.susi.XdsWseUtil;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Implements the base handler's three findCommunities4home variants plus findCommunities4PatID,
 * using settings read once from handler attributes in classLoaded.
 */
public class XcaInitiatingPIXHandler extends XcaInitiatingBaseHandler {
    
    /**
     * Selects the patient identity service getPIDsFromPIX calls after local domain mapping; NONE
     * returns the mapped query ID as the only identifier.
     */
    enum PAT_IDENT_IMPL {
        NONE,
        PIX,
        PDQ,
        XCPD
    }
    
    /**
     * The initializer true is replaced in classLoaded, where the attribute default is false; when
     * true, a patient ID with no cross-referenced identifiers yields an empty community list
     * instead of an error.
     */
    private boolean ignoreUnknownPatient    = true;
    /**
     * Null until classLoaded runs; getPIDsFromPIX calls equals on it, so any query before
     * classLoaded would fail with a NullPointerException.
     */
    private PAT_IDENT_IMPL usedPatIdentImpl = null;
    private boolean useXDSLocal             = false;
    /**
     * Built only when the localDomainLookup attribute lists at least one entry; while null,
     * getPIDsFromPIX skips local mapping and uses the received PID as is.
     */
    private DomainsImpl domains             = null;
    /**
     * When true, a received PID already in a configured local domain is still sent through the
     * lookup PIX client instead of being used directly.
     */
    private boolean checkDomain             = false;
    /**
     * Used by the submit path: the request's patient ID goes through getPIDsFromPIX, and an
     * identifier in an XDS-typed domain of the target community becomes the request PID.
     */
    private boolean mapXcdrPID              = false; // maps the patient id from the XCDR submit request !
    /**
     * Passed unchanged to trans.communitiesFromSubmitRequest when the submit path collects its
     * target communities.
     */
    private boolean allowXcdrPIDCommunity  = false;
    /**
     * Application filter checked by hasApplication; null lets every community through.
     */
    private String application              = null;
    /**
     * Found through the handler's hierarchical filter in classLoaded; localDomainLookupPixNN turns
     * a null value into a configuration error when local mapping needs PIX.
     */
    private PixV3ClientResource localDomainLookupPix = null;
    /**
     * When true, addXcaCommunityRq drops a patient identifier whose home community ID differs from
     * the target community ID.
     */
    private boolean enforceHCIFromXcpd   = false;
    
    
    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        
        this.application        = this.handler().getAttrVal("application",null);
        this.ignoreUnknownPatient   = this.handler().getAttrValBool("ignoreUnknownPatient", false);
        this.useXDSLocal            = this.handler().getAttrValBool("useXDSLocal",false);
        this.usedPatIdentImpl       = PAT_IDENT_IMPL.valueOf(this.handler().getAttrVal("PAT_IDENT_IMPL","PIX"));
        String[] localDomainLookup  = this.handler().getAttrValStrgA("localDomainLookup");
        this.checkDomain            = this.handler().getAttrValBool("checkDomain",false);
        this.mapXcdrPID             = this.handler().getAttrValBool("mapXcdrPID",false);
        this.allowXcdrPIDCommunity  = this.handler().getAttrValBool("allowXcdrPIDCommunity",false);
        this.enforceHCIFromXcpd     = this.handler().getAttrValBool("enforceHCIFromXcpd",false);
        
        // Each localDomainLookup string becomes a domain whose key and id both equal that string;
        // afterInitCS runs only after both attributes are set, and an empty or absent list leaves
        // domains null.
        if ( localDomainLookup != null && localDomainLookup.length > 0) {
            this.domains = new DomainsImpl();
            for ( String domainStr : localDomainLookup ) {
                DomainImpl domain = new DomainImpl();
                domain.setAttribute("key",domainStr);
                domain.setAttribute("id",domainStr);
                domain.afterInitCS();
                this.domains.addChild(domain);
            }
        }
        
        // Resolved by class, so the first PixV3ClientResource visible up the handler's
        // configuration hierarchy serves as the local lookup client.
        this.localDomainLookupPix = (PixV3ClientResource)this.handler().filter().
                            resolveHierarchical(new COBIteratorFilterClass(PixV3ClientResource.class));
    }
    
    @Override
    public List<XcaCommunityRq> findCommunities4PatID(final XdsQueryRqParser rqPraser,
                                                      final XdsTransactionInstance trans,
                                                      final String pid)
    throws SException {
        trans.stl().info("received PatID in query request :"+pid+", configured communites :"+((CodeObject)this.communities()).buildCfgHierarchyInfo());
        
        List<PatID> PIDs = this.getPIDsFromPIX(trans, pid);
        
        List<XcaCommunityRq> rqs = new ArrayList<>();
        
        // An empty lookup result either returns an empty request list when ignoreUnknownPatient is
        // set, or throws UnknownXCAPatientID wrapped with the IHE unknown patient code.
        if ( PIDs.size() == 0 ) {
            if (this.ignoreUnknownPatient) {
                trans.stl().info("did NOT receive any identifier from PIX/PDQ/XCPD lookup (ignoreUnknownPatient:TRUE) - return XDS regitsry success response - return HandlerTerminationConditio.STOP_TRANSACTION_EXCUTE_FINALIZE => skip A2R2 audit");
                return rqs;
            }
            trans.stl().warn("did NOT receive any identifier from PIX/PDQ/XCPD lookup (ignoreUnknownPatient:FALSE)");
            throw new InternalExternalException(new SException(SExceptionInfoXDS.UnknownXCAPatientID,
                    pid,this.handler().buildCfgHierarchyInfo()),SExceptionInfoXDS.IHE_XDSUnknownPatientId);
        }
        // Requests are not merged: two identifiers whose domains resolve to the same community
        // produce two requests to that community, each with its own PID.
        for ( PatID id : PIDs ) {
            this.addCommumityForQueryIdentifier(id, null, trans, rqs);
        }
        return rqs;
    }
    
    /**
     * Works in two stages: first pick a query ID in a usable domain, then cross-reference it with
     * the configured identity service. The query ID is the received PID when no local domains are
     * set, or when its domain is configured and checkDomain is false; otherwise it comes from the
     * lookup PIX client, with the local community's domains as fallback.
     */
    private List<PatID> getPIDsFromPIX(final XdsTransactionInstance trans, final String pid)
    throws SException {
        PatIdImpl xcPID = trans.toPID(pid);
        
        PatID queryID = null;

        if ( this.domains != null ) {
            trans.stl().debug("localDomainLookup configured with '"+this.domains.getChilds().size()+"' domains");
            boolean known;
            try {
                // A configuration access failure while checking the domain becomes an
                // UnableToAccessConfigEntry SException carrying the handler's configuration path.
                known = this.domains.domainExists(xcPID.getDomain());
            } catch (CodeSystemException e) {
                throw new SException(SExceptionInfoXDS.UnableToAccessConfigEntry,e.getMessage(),this.handler().buildCfgHierarchyInfo(),e);
            }
            // Example: domains {A}, received PID in domain A, checkDomain false gives queryID
            // equal to the received PID; the same PID with checkDomain true, or a PID in domain B,
            // leaves queryID null and triggers the PIX lookup below.
            if ( known ) {
                if ( this.checkDomain == false) {
                    queryID = xcPID;
                    trans.stl().trace("localDomainLookup received a configured domain '"+xcPID.getDomain()+"' - checkDomain is FALSE - do NOT query PIX");
                } else {
                    trans.stl().trace("localDomainLookup received a configured domain '"+xcPID.getDomain()+"' - checkDomain is TRUE - do query PIX");
                }
            } else {
                trans.stl().trace("localDmainLookup NO configured domain '"+xcPID.getDomain()+"' - found - do query PIX");
            }
            if ( queryID == null ) {
                PixV3ClientResource pixClient = this.localDomainLookupPixNN();
                // When the lookup PIX client is the same resource as the one used for
                // cross-referencing, an UnexpectedError is only created and logged; processing
                // continues with that client.
                if ( this.usedPatIdentImpl.equals(PAT_IDENT_IMPL.PIX) &&
                     trans.serviceXds().pixClientResourceNN().equals(pixClient)) {
                    new SException(SExceptionInfoXDS.UnexpectedError, "PAT_IDENT_IMPL PIX and localDomainLookup PIX are the same").log(trans.stl());
                }
                trans.stl().debug("used pixClient :"+pixClient.buildCfgHierarchyInfo()+" for localDomainLookup");
                // Asks the lookup PIX client with the configured domain list and the assertion
                // elements built for its WSE; a null answer means no identifier was returned.
                queryID = pixClient.query4InsertableIDInPix(trans,xcPID,this.domains,false,false,
                        SusiSoapSecurityTransaction.assertionElements4WSE(pixClient.wse(), trans));
                
                // Falls back to the received PID when its domain belongs to the local community;
                // any exception from that check is logged as a warning and treated as not found.
                if ( queryID == null ){
                    try {
                        if( this.communities().localCommunity().domains().domainExists(xcPID.getDomain()) )
                            queryID = xcPID;
                    }catch(Exception e){
                        trans.stl().warn("An Error occured when looking for the domain", e);
                    }
                }
                
                // With no mapped ID and no local-community match the query is rejected as unknown
                // patient, listing the raw localDomainLookup attribute in the message.
                if ( queryID == null ) {
                    throw new SException(SExceptionInfoXDS.IHE_XDSUnknownPatientId,
                                         pid+" localDomainLookup - NO PID found for domains: "+this.handler().getAttrVal("localDomainLookup"),
                                         this.handler().buildCfgHierarchyInfo());
                }
                trans.stl().debug("localDomainLookup returned :"+queryID.toString()+" for received PID :"+pid);
            }
            
        } else {
            trans.stl().trace("NO localDomainLookup configured use received PID '"+pid+"'");
            queryID = xcPID;
        }
        // got the queryId
        // create a PID without extended informations
        queryID = new PatIdImpl(queryID.getID(), queryID.getDomain(), null);
        // Each branch replaces this list with its service's result; only NONE adds to the empty
        // list, so the caller always gets exactly one element in that case.
        List<PatID> result = new ArrayList<PatID>();
        if ( this.usedPatIdentImpl.equals(PAT_IDENT_IMPL.PDQ) ) {
            // The PDQ algorithm comes from the pdqAlgorithm attribute with QARA as default; an
            // unknown name makes valueOf throw IllegalArgumentException.
            PdqV3ClientResource.PDQAlgorithm pdqa = PdqV3ClientResource.PDQAlgorithm.valueOf(this.handler().getAttrVal(
                    "pdqAlgorithm",PdqV3ClientResource.PDQAlgorithm.QARA.name()));
            
            trans.stl().debug("use PDQuery '"+trans.serviceXds().pdqClientResourceNN().buildCfgHierarchyInfo()+
                              "' to query for patient using :"+pdqa);
            result = trans.serviceXds().pdqClientResourceNN().queryPdqPatientExistsPID( queryID,
                    null,trans.stl(),
                    SusiSoapSecurityTransaction.assertionElements4WSE(trans.serviceXds().pdqClientResourceNN().wse(), trans),pdqa,false);
        } else if ( this.usedPatIdentImpl.equals(PAT_IDENT_IMPL.PIX) ) {
            PixV3ClientResource pixClient = trans.serviceXds().pixClientResourceNN();
            trans.stl().debug("used pixClient :"+pixClient.buildCfgHierarchyInfo());
            // PIX cross-referencing returns the identifiers the PIX manager knows for the query
            // ID, each carrying its own domain for the community lookup.
            result = pixClient.queryForIdentfiers( queryID,
                    null,trans.stl(),
                    SusiSoapSecurityTransaction.assertionElements4WSE(pixClient.wse(), trans));
        } else if ( this.usedPatIdentImpl.equals(PAT_IDENT_IMPL.XCPD) ) {
            trans.stl().debug("use XCPDQuery '"+trans.serviceXds().xcpdClientResourceNN().buildCfgHierarchyInfo()+
                              "' to query for patient");
            // Each service call gets assertion elements built for that service's own WSE, so
            // security headers match the endpoint actually called.
            result = trans.serviceXds().xcpdClientResourceNN().queryXcpdPatientExistsPIDs( queryID,
                    null,trans.stl(),
                    SusiSoapSecurityTransaction.assertionElements4WSE(trans.serviceXds().xcpdClientResourceNN().wse(), trans),false);
        } else if ( this.usedPatIdentImpl.equals(PAT_IDENT_IMPL.NONE) ) {
            // No lookup: the mapped or received ID's domain alone selects the community in
            // addCommumityForQueryIdentifier.
            trans.stl().debug("use nothing, return queryId as patient Id, no patient query needed!");
            result.add(queryID);
        }
        return result;
    }
    
    @Override
    public List<XcaCommunityRq> findCommunities4home(final XdsQueryRqParser rqPraser,
                                                     final XdsTransactionInstance trans)
    throws SException {
        XdsValueString home = (XdsValueString)XdsObjBase.T_Home.read(rqPraser.getQueryRq().getQuery(), false);
        if ( home == null || home.value() == null ) {
            throw new SException(SExceptionInfoXDS.IHE_XDSMissingHomeCommunityId,
                    "NO home attribute received in stored query :"+rqPraser.getQueryRq().getStoredQueryID()+
                    "["+XdsIdentifier.getXdsQueryActionForID(rqPraser.getQueryRq().getStoredQueryID())+"]",
                    this.handler().buildCfgHierarchyInfo());
        }
        trans.stl().info("received HCID in query or retrieve :"+home.value()+", configured communites :"+((CodeObject)this.communities()).buildCfgHierarchyInfo());
        List<XcaCommunityRq> rqs = new ArrayList<>();
        // Passing a null id makes an unknown community, or one without a usable xcaRspWSE, an
        // error here instead of a silent skip.
        this.addCommumityForQueryIdentifier(null, (String)home.value(), trans, rqs);
        return rqs;
    }
    
    @Override
    public List<XcaCommunityRq> findCommunities4home(final XdsRetrieveRqParser rqPraser,
                                                     final XdsTransactionInstance trans)
    throws SException {
        List<XcaCommunityRq> rqs = new ArrayList<>();
        if (rqPraser.type().equals(XdsRetrieveRqParser.XdsRetrievType.RetrieveDocumentSetRequest)) {
            Map<String, List<XdsRetrieveItem>> communityRQs = rqPraser.splitToCommunities();
            trans.stl().info("having '"+communityRQs.size()+"' communities to retrieve XdsRetrieveItems");
            Iterator<Map.Entry<String, List<XdsRetrieveItem>>> it = communityRQs.entrySet().iterator();
            while ( it.hasNext()) {
                Map.Entry<String, List<XdsRetrieveItem>> entry = it.next();
                // The group's first item supplies the home community ID for routing and, below,
                // the repository UID for the whole group.
                String hcid = entry.getValue().get(0).hcID();                
                // Static routing sends each group to xdsToXcaWSE with the incoming SOAP action,
                // without a community lookup or application filter, using the raw hcid and a null
                // display.
                if ( this.xdsToXcaWSE() != null ) {
                    trans.stl().debug("found staticRoutingWSE add community '"+hcid+"' with WSE :"+this.xdsToXcaWSE().cfgKey());
                    this.addXcaCommunityRq(hcid, null, trans, null, rqs, this.xdsToXcaWSE(), trans.data().soapActionRqStr(), entry.getValue(),null,null);
                } else {
                    Community community;
                    try {
                        // Any failure resolving the community, including an unknown ID, becomes
                        // IHE_XDSUnknownCommunity.
                        community = this.communities().communityNN(hcid);
                    } catch ( Exception e ) {
                        throw new SException(SExceptionInfoXDS.IHE_XDSUnknownCommunity,e.getMessage(),this.handler().buildCfgHierarchyInfo(),e);
                    }
                    trans.stl().debug("found configured community '"+community+"'");
                    if ( !this.hasApplication(community) ) {
                        trans.stl().debug("ignore configured community '"+community+"' - not matching application filter :"+this.application);
                        continue;
                    }
                    // All items of the group go to the repository resolved from the first item's
                    // repository UID, with the document set retrieve action.
                    if ( community.localCommunity() &&
                         this.useXDSLocal == true ) {
                        String repID = entry.getValue().get(0).repoUid();
                        XdsRepositoryResource repo = XdsWseUtil.resolveXdsRepository(trans, repID, community);
                        trans.stl().debug("use xdsRepositoryWSE (LOCAL/useXDSLocal) :"
                                +repo.getRetrieveDocumentEndpoint().url()+" for repID :"+repID);
                        this.addXcaCommunityRq(community.communityID(), community.display(), trans,
                                null, rqs, repo.getRetrieveDocumentEndpoint(),
                                "urn:ihe:iti:2007:RetrieveDocumentSet",entry.getValue(),null,null);
                    } else {
                        // The response WSE is chosen by the incoming SOAP action string; without
                        // one for that action the retrieve fails.
                        WSE usedWse = community.xcaRspWSE(trans.data().soapActionRqStr());
                        if ( usedWse == null ) {
                            throw new SException(SExceptionInfoXDS.UnexpectedError,
                                    "NO xcaRspWSE configured for action :"+trans.data().soapActionRqStr(),this.handler().buildCfgHierarchyInfo());
                        }
                        trans.stl().debug("use "+usedWse+" for action :"+trans.data().soapActionRqStr());
                        String action = null;
                        // A true xdsDirect attribute on the community's WSE swaps in the retrieve
                        // endpoint of the repository named by the first item and sets the local
                        // action; otherwise the action stays null.
                        if ( usedWse instanceof WSEImpl &&
                             ((WSEImpl)usedWse).getAttrValBool("xdsDirect", false) ) {
                            String repID = entry.getValue().get(0).repoUid();
                            trans.stl().debug("xdsDirect is TRUE - perform direct repository retrieve");
                            XdsRepositoryResource repo = XdsWseUtil.resolveXdsRepository(trans, repID, community);
                            trans.stl().debug("use xdsRepositoryWSE (LOCAL/xdsDirect) :"+repo.getRetrieveDocumentEndpoint().url()+" for repID :"+repID,null);
                            action = "urn:ihe:iti:2007:RetrieveDocumentSet";
                            usedWse = repo.getRetrieveDocumentEndpoint();                            
                        }
                        this.addXcaCommunityRq(community.communityID(), community.display(), trans,
                                null, rqs, usedWse,action,entry.getValue(),null,null);
                    }
                }
            }
        }else {
            // Imaging retrieves are keyed by home community ID directly and pass studies and the
            // transfer syntax element instead of retrieve items.
            Map<String, List<XdsIStudyItem>> communityRQs = rqPraser.splitToCommunitiesImaging();
            trans.stl().info("having '"+communityRQs.size()+"' communities to retrieve XdsIStudyItems");
            Iterator<Map.Entry<String, List<XdsIStudyItem>>> it = communityRQs.entrySet().iterator();
            while ( it.hasNext()) {
                Map.Entry<String, List<XdsIStudyItem>> entry = it.next();
                String hcid = entry.getKey();
                Community community;
                try {
                    community = this.communities().communityNN(hcid);
                } catch ( Exception e ) {
                    throw new SException(SExceptionInfoXDS.IHE_XDSUnknownCommunity,e.getMessage(),this.handler().buildCfgHierarchyInfo(),e);
                }
                trans.stl().debug("found configured community '"+community+"'");
                if ( !this.hasApplication(community) ) {
                    trans.stl().debug("ignore configured community '"+community+"' - not matching application filter :"+this.application);
                    continue;
                }
                if ( community.localCommunity() &&
                     this.useXDSLocal == true ) {
                    // The repository UID is taken from the first item of the first series of the
                    // first study in the group.
                    String repID = ((XdsRetrieveItem)((XdsISeriesItem)entry.getValue().get(0).series().get(0)).items().get(0)).repoUid();
                    XdsISourceResource repo = XdsWseUtil.resolveXdsIRepository(trans, repID, community);
                    trans.stl().debug("use XdsISourceResource (LOCAL/useXDSLocal) :"
                            +repo.wse().url()+" for repID :"+repID);
                    this.addXcaCommunityRq(community.communityID(), community.display(), trans,
                            null, rqs, repo.wse(),
                            "urn:ihe:rad:2009:RetrieveImagingDocumentSet",null,entry.getValue(),rqPraser.tsxElement());
                } else {
                    // Imaging retrieves always look up the response WSE under the fixed key
                    // Imaging, regardless of the incoming SOAP action.
                    WSE wse = community.xcaRspWSE("Imaging");
                    if ( wse == null ) {
                        throw new SException(SExceptionInfoXDS.UnexpectedError,
                                "NO xcaIRspWSE and NO xcaRspWSE configured",this.handler().buildCfgHierarchyInfo());
                    }
                    trans.stl().debug("use "+wse.cfgKey()+" :"+wse.url()+"");
                    String action = null;
                    if ( wse instanceof WSEImpl &&
                         ((WSEImpl)wse).getAttrValBool("xdsDirect", false) ) {
                        trans.stl().debug("xdsDirect is TRUE - perform direct repository retrieve");
                        String repID = ((XdsRetrieveItem)((XdsISeriesItem)entry.getValue().get(0).series().get(0)).items().get(0)).repoUid();
                        XdsISourceResource repo = XdsWseUtil.resolveXdsIRepository(trans, repID, community);
                        trans.stl().debug("use xdsRepositoryWSE (LOCAL/xdsDirect) :"+repo.wse().url()+" for repID :"+repID);
                        action = "urn:ihe:rad:2009:RetrieveImagingDocumentSet";
                        wse = repo.wse();
                        
                    }
                    this.addXcaCommunityRq(community.communityID(), community.display(), trans,
                            null, rqs, wse,action,null,entry.getValue(),rqPraser.tsxElement());
                }
            }
        }
        return rqs;
    }
    
    /**
     * Exactly one of id and home is used: the identifier's domain, or the home community ID. A
     * null id makes missing communities and missing xcaRspWSE errors; with an id they are only
     * traced and skipped.
     */
    private void addCommumityForQueryIdentifier(final PatID id, final String home,
                                                final XdsTransactionInstance trans,
                                                final List<XcaCommunityRq> rqs)
    throws SException {
        String homeOrDomain = (id != null ? id.getDomain() : home);
        // step1 - check if the (local)community id known !
        Community community = this.communities().community(homeOrDomain);
        
        // A value without the prefix is retried prefixed, e.g. 1.2.3 becomes urn:oid:1.2.3; a
        // prefixed value is not retried without it.
        if ( community == null && !homeOrDomain.startsWith("urn:oid:")){
            community = this.communities().community("urn:oid:" + homeOrDomain);
        }

        if ( community == null ) {
            if ( id == null ) {
                throw new SException(SExceptionInfoXDS.IHE_XDSUnknownCommunity,
                        "community :"+homeOrDomain+" - is unknown",this.handler().buildCfgHierarchyInfo());
            }
            trans.stl().trace("ignore "+homeOrDomain+" - no configured community found");
        } else {
            trans.stl().debug("found configured community '"+community+"' for :"+homeOrDomain);
            if ( !this.hasApplication(community) ) {
                trans.stl().debug("ignore configured community '"+community+"' - not matching application filter :"+this.application);
            } else {
                // Static routing applies only when a static WSE exists and either just one
                // community is configured or this community sets useXdsToXca.
                if ( this.xdsToXcaWSE() != null &&
                     ( this.communities().list().size() == 1 ||
                       ((CommunityCfgImpl)community).getAttrValBool("useXdsToXca")) ) {
                    trans.stl().debug("found staticRoutingWSE add community '"+community+"' with WSE :"+this.xdsToXcaWSE().cfgKey());
                    this.addXcaCommunityRq(community.communityID(), community.display(), trans, id, rqs, this.xdsToXcaWSE(), trans.data().soapActionRqStr(),null,null,null);
                } else {
                    // For the local community with useXDSLocal, the registry WSE gets a stored
                    // query action; without a registry WSE the xcaRspWSE is used with a null
                    // action, and if that is missing too nothing is added, even for a home query.
                    if ( community.localCommunity() && this.useXDSLocal ) {
                        if ( community.xdsRegistryWSE() == null ) {
                            trans.stl().warn("useXDSLocal is true but xdsRegistryWSE is null for community  '"+community+"'");
                            if ( community.xcaRspWSE() != null ) {
                                trans.stl().debug("use xcaRspWSE :"+community.xcaRspWSE().url()+"");
                                this.addXcaCommunityRq(community.communityID(), community.display(), trans, id, rqs, community.xcaRspWSE(), null,null,null,null);
                            }
                        } else {
                            trans.stl().debug("use xdsRegistryWSE (LOCAL) :"+community.xdsRegistryWSE().url()+"");
                            this.addXcaCommunityRq(community.communityID(), community.display(), trans, id,
                                                   rqs, community.xdsRegistryWSE(), "urn:ihe:iti:2007:RegistryStoredQuery",null,null,null);
                        }
                    } else {
                        if ( community.xcaRspWSE() == null ) {
                            if ( id == null ) {
                                throw new SException(SExceptionInfoXDS.IHE_XDSUnknownCommunity,
                                        "NO xcaRspWSE configured for community :"+homeOrDomain,this.handler().buildCfgHierarchyInfo());
                            }
                            trans.stl().trace("ignore '"+homeOrDomain+"' - the configured community has NO xcaRspWSE configured");
                        } else {
                            trans.stl().debug("use xcaRspWSE :"+community.xcaRspWSE().url()+"");
                            String action = null;
                            // A true xdsDirect flag on the remote response WSE marks the call as a
                            // direct registry stored query; otherwise the action stays null.
                            if ( community.xcaRspWSE() instanceof WSEImpl &&
                                 ((WSEImpl)community.xcaRspWSE()).getAttrValBool("xdsDirect", false) ) {
                                trans.stl().trace("xdsDirect is TRUE - perform direct registry query");
                                action = "urn:ihe:iti:2007:RegistryStoredQuery";
                            }
                            this.addXcaCommunityRq(community.communityID(), community.display(), trans,id,
                                    rqs, community.xcaRspWSE(),action,null,null,null);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Builds and appends one community request from the chosen endpoint, optional local action,
     * patient identifier and retrieve payloads; every find path adds its requests only through
     * here.
     */
    private void addXcaCommunityRq( final String comId, final String comDisplay,
                                    final XdsTransactionInstance trans,
                                    final PatID id, final List<XcaCommunityRq> rqs,
                                    final WSE wse, final String localAction,
                                    final List<XdsRetrieveItem> retrieveItems,
                                    final List<XdsIStudyItem> xdsiStudies,
                                    final Element xdsiTsx)
    throws SException {
        // Comparison ignores urn:oid: prefixes: identifier home urn:oid:1.2.3 matches community
        // 1.2.3, while 1.2.4 causes the identifier to be dropped without a request.
        if ( this.enforceHCIFromXcpd && id != null &&
             id.getHomeCommId()!= null &&
             !id.getHomeCommId().replace("urn:oid:", "").
             equals(comId.replace("urn:oid:", ""))){
            trans.stl().debug("enforceHCIFromXcpd: "+this.enforceHCIFromXcpd);
            trans.stl().debug("PatID hcId:"+id.getHomeCommId()+" NOT equal to hcId: " + comId);
            trans.stl().debug("ignoring patId " + id);
            return;
        }
        XcaCommunityRq rq = new XcaCommunityRq(comId,comDisplay);
        String cid = null;
        // Only patient-ID lookups and mapped submits carry an identifier; home queries, retrieves
        // and unmapped submits get a null PID.
        if (id != null) {
            cid = trans.toPIDCX(id);
        }
        trans.stl().info("++ addCommunity "+comId+"["+comDisplay+"] URL :"+wse.url()+" for PID :"+cid+" - localAction :"+localAction);
        rq.WSE(wse);
        rq.localXdsRqAction(localAction);
        rq.PID(cid);
        rq.xdsIStudies(xdsiStudies);
        rq.retrieveItems(retrieveItems);
        rq.xdsiTsx(xdsiTsx);
        rqs.add(rq);
    }
    
    /**
     * Throws NOPixV3ClientConfigured when no lookup PIX client was resolved; getPIDsFromPIX calls
     * it only when local domain mapping must query PIX.
     */
    public PixV3ClientResource localDomainLookupPixNN() throws SException {
        if ( this.localDomainLookupPix == null ) {
            throw new SException(SExceptionInfoHl7V3Client.NOPixV3ClientConfigured, this.handler().buildCfgHierarchyInfo());
        }
        return this.localDomainLookupPix;
    }

    /**
     * Wraps any exception from the community's application check in an UnexpectedError SException
     * so callers deal only with SException.
     */
    public boolean hasApplication( final Community community)
    throws SException {
        try {
            if ( this.application == null ) return true;
            return community.hasApplication(this.application);
        } catch (Exception e) {
            throw new SException(SExceptionInfoHl7V3Client.UnexpectedError,e.getMessage(),this.handler().buildCfgHierarchyInfo(),e);
        }
    }


    @Override
    public List<XcaCommunityRq> findCommunities4home(XdsSubmitRqParser rqPraser, XdsTransactionInstance trans) throws SException {
        List<String> commumnities = trans.communitiesFromSubmitRequest(this.allowXcdrPIDCommunity);
        
        List<XcaCommunityRq> rqs = new ArrayList<>();
        
        // find configured community !
        for ( String communityName : commumnities ) {
            Community cfgCom = this.communityNN(communityName);
            if ( !this.hasApplication(cfgCom) ) {
                trans.stl().debug("ignore configured community '"+cfgCom+"' - not matching application filter :"+this.application);
                continue;
            }
            WSE wse = null;
            boolean isLocal = false;
            
            // The repoUid handler attribute overrides the repository UID taken from the submit
            // request.
            String repUID = this.handler().getAttrVal("repoUid", null);
            if ( repUID == null )
                repUID = trans.submitRequestParser().repositoryUid(true);
            
            // Local delivery: a non-multipart request goes to the registry WSE, a multipart
            // request to the retrieve endpoint of the repository resolved from repUID.
            if ( cfgCom.localCommunity() &&
                 this.useXDSLocal == true ) {
                isLocal = true;
                wse = !trans.isMultiplartRequest() ?
                    cfgCom.xdsRegistryWSE() :
                    XdsWseUtil.resolveXdsRepository(trans, repUID, cfgCom).getRetrieveDocumentEndpoint();
                trans.stl().debug("useXDSLocal for LOCAL community isMTOMRq :"+trans.isMultiplartRequest()+", wse :"+wse);
            } else {
                // A remote XCDR WSE with xdsDirect true is handled as local: non-multipart keeps
                // the same WSE, multipart switches to the repository endpoint; a WSE that is not a
                // WSEImpl stays remote.
                wse = cfgCom.xcaRspWSE("XCDR");
                if ( wse != null && wse instanceof WSEImpl ) {
                    isLocal = ((WSEImpl)wse).getAttrValBool("xdsDirect", false);
                    wse = isLocal ?
                        !trans.isMultiplartRequest() ? wse :
                        XdsWseUtil.resolveXdsRepository(trans, repUID, cfgCom).getRetrieveDocumentEndpoint() : 
                        wse;
                }
            }
            // A community with no registry, repository or XCDR endpoint stops the whole submit
            // with WSEIsNull.
            if ( wse == null ) {
                throw new SException(SExceptionInfoXDS.WSEIsNull, 
                        "NO WSE found for community :"+cfgCom,this.handler().buildCfgHierarchyInfo());
            }
            // Remote targets get a null action. Local targets get: update requests use
            // UpdateDocumentSet, other multipart requests ProvideAndRegisterDocumentSet-b, the
            // rest RegisterDocumentSet-b.
            String localAction = !isLocal ? null :
                (trans.isUpdateAction()) ?"urn:ihe:iti:2010:UpdateDocumentSet":
                    trans.isMultiplartRequest() ? 
                    "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b"
                    :"urn:ihe:iti:2007:RegisterDocumentSet-b"
                    ;
            List<PatID> PIDs = null;
            // Mapping runs per community and may throw from getPIDsFromPIX; an empty result leaves
            // pid null and fails below.
            if ( this.mapXcdrPID ) {
                String pid = rqPraser.getPatientID(null);
                PIDs = this.getPIDsFromPIX(trans, pid);
            }
            PatID pid = null;
            if ( PIDs != null ) {
                // The first identifier, in lookup order, whose domain is configured on this
                // community with type XDS is chosen; identifiers in unconfigured or non-XDS
                // domains are skipped.
                for ( PatID newPid : PIDs ) {
                 // domain must be configured
                    Domain domain = domain(cfgCom, newPid.getDomain());
                    if (domain == null){
                        trans.stl().trace("domain " + newPid.getDomain() 
                                        + ",  not configured for community - ignore");
                        continue;
                    }
                    if ( domain.hasType(Domain.DomainType.XDS) ) {
                        trans.stl().debug("use mapped PID " + newPid);
                        pid = newPid;
                        break;
                    } else {
                        trans.stl().trace("do not use domain " + domain 
                                            + ",  only use DomainType.XDS");
                    }
                } 
                if ( pid == null ) {
                    throw new SException(SExceptionInfoXDS.IHE_XDSUnknownPatientId,
                        "NO PID found for community :"+cfgCom,this.handler().buildCfgHierarchyInfo());
                }
            } 
            // Without mapXcdrPID the request carries no PID, so the enforceHCIFromXcpd check in
            // addXcaCommunityRq never applies here.
            this.addXcaCommunityRq(cfgCom.communityID(), cfgCom.display(), trans,pid,
                                   rqs, wse, localAction, null, null, null);
        }
        return rqs;
    }

}
