/*
 * Wraps a SOAP web service for a file repository. Each public method builds a request envelope,
 * posts it over HTTP to one fixed local endpoint, parses the reply, and returns either the text of
 * one result element or DTOs built from the reply. The three private createSOAPRequest overloads
 * choose the body layout from the action constant and the DTO type. callSoap does the transport,
 * and getFileMetadataListFromDoc maps list replies to FileMetadataDto objects. No state is kept
 * between calls beyond the logger. Failures in the public methods are logged and rethrown as
 * TsmanException carrying only the original message.
 */
package com.cz.cgm.tsman.erepository.service;

import com.cz.cgm.tsman.common.TsmanException;
import com.cz.cgm.tsman.core.ServerUtils;
import com.cz.cgm.tsman.erepository.FileSignatureState;
import com.cz.cgm.tsman.erepository.dto.FileIdentifierDto;
import com.cz.cgm.tsman.erepository.dto.FileMetadataDto;
import com.cz.cgm.tsman.erepository.dto.MetadataFilterDto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.WinHttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * No field is written after construction, so calls do not see each other's data; every call builds
 * its own messages and its own HTTP client.
 */
public class SoapService {

  private final Logger logger = LoggerFactory.getLogger(SoapService.class);

  /**
   * Namespace of every operation element in the request bodies; it is bound with an empty prefix,
   * so it becomes the default namespace on that element.
   */
  private static final String NAMESPACE_URI = "http://cz.jalmenex.com/eRepository/contract";
  /**
   * Every request goes to this single fixed URL on the loopback interface; changing the target
   * host or path means editing this constant.
   */
  private static final String SOAP_ENDPOINT_URL = "http://127.0.0.1:12377/erepository/erepository-1/WA/soap";
  /**
   * Each action constant has two roles: it selects the body layout inside createSOAPRequest, and
   * callSoap sends it unchanged as the SOAPAction HTTP header, so the two uses must stay in step.
   */
  private static final String SOAP_ACTION_LOAD_FILE_METADATA = "http://cz.jalmenex.com/eRepository/contract/IERepositoryWebService/LoadFileMetadata";
  private static final String SOAP_ACTION_PREPARE_METADATA_FOR_ADD = "http://cz.jalmenex.com/eRepository/contract/IERepositoryWebService/PrepareMetadataForAdd";
  private static final String SOAP_ACTION_DELETE_FILE = "http://cz.jalmenex.com/eRepository/contract/IERepositoryWebService/DeleteFile";
  private static final String SOAP_ACTION_LOAD_LIST_FILE_METADATA_PAGED = "http://cz.jalmenex.com/eRepository/contract/IERepositoryWebService/ListFileMetadataPaged";
  private static final String SOAP_ACTION_UPDATE_FILE_METADATA = "http://cz.jalmenex.com/eRepository/contract/IERepositoryWebService/UpdateFileMetadata";
  private static final String SOAP_ACTION_PREPARE_METADATA_FOR_UPDATE = "http://cz.jalmenex.com/eRepository/contract/IERepositoryWebService/PrepareMetadataForUpdate";

  /**
   * Builds requests that need only a file identifier. The two prepare actions send a repository
   * and a file extension, while load and delete send a file element with ID and repository. An
   * action not listed here yields an envelope with an empty body rather than an error.
   */
  private SOAPMessage createSOAPRequest(String soapAction, FileIdentifierDto fileIdentifierDto, HttpHeaders httpHeaders) {
    try {
      MessageFactory messageFactory = MessageFactory.newInstance();
      SOAPMessage soapMessage = messageFactory.createMessage();
      SOAPPart soapPart = soapMessage.getSOAPPart();
      SOAPEnvelope envelope = soapPart.getEnvelope();
      // The client machine name comes from the incoming request header when present; otherwise the
      // server's own machine name from ServerUtils is sent instead.
      String machineName = httpHeaders.getFirst("X-CGM-CLIENTMACHINE");
      if (Objects.isNull(machineName)) {
        machineName = ServerUtils.getMachineName();
      }
      SOAPBody soapBody = envelope.getBody();
      if (soapAction.equals(SOAP_ACTION_PREPARE_METADATA_FOR_ADD)) {
        // Passing an empty prefix with the namespace URI declares it as the default namespace on
        // the operation element, so the serialized element name carries no prefix.
        SOAPElement soapBodyElem = soapBody.addChildElement("PrepareMetadataForAdd", "", NAMESPACE_URI);
        SOAPElement context = soapBodyElem.addChildElement("context");
        // Binds the prefix i to the XML Schema instance namespace on the context element.
        context.addNamespaceDeclaration("i","http://www.w3.org/2001/XMLSchema-instance");
        context.addChildElement("ClientMachineName").addTextNode(machineName);
        soapBodyElem.addChildElement("repository").addTextNode(fileIdentifierDto.getRepository());
        SOAPElement metadata = soapBodyElem.addChildElement("metadata");
        metadata.addChildElement("FileExtension").addTextNode(fileIdentifierDto.getFileExtension());
      } else if (soapAction.equals(SOAP_ACTION_PREPARE_METADATA_FOR_UPDATE)) {
        SOAPElement soapBodyElem = soapBody.addChildElement("PrepareMetadataForUpdate", "", NAMESPACE_URI);
        SOAPElement context = soapBodyElem.addChildElement("context");
        context.addNamespaceDeclaration("i","http://www.w3.org/2001/XMLSchema-instance");
        context.addChildElement("ClientMachineName").addTextNode(machineName);
        soapBodyElem.addChildElement("repository").addTextNode(fileIdentifierDto.getRepository());
        SOAPElement metadata = soapBodyElem.addChildElement("metadata");
        metadata.addChildElement("FileExtension").addTextNode(fileIdentifierDto.getFileExtension());
      } else if (soapAction.equals(SOAP_ACTION_LOAD_FILE_METADATA)) {
        SOAPElement soapBodyElem = soapBody.addChildElement("LoadFileMetadata", "", NAMESPACE_URI);
        SOAPElement context = soapBodyElem.addChildElement("context");
        context.addNamespaceDeclaration("i", "http://www.w3.org/2001/XMLSchema-instance");
        context.addChildElement("ClientMachineName").addTextNode(machineName);
        // Load and delete wrap the identifier in a file element with capitalized FileID and
        // Repository, unlike the lowercase repository element sent directly by the prepare
        // actions.
        SOAPElement metadata = soapBodyElem.addChildElement("file");
        metadata.addChildElement("FileID").addTextNode(fileIdentifierDto.getFileId());
        metadata.addChildElement("Repository").addTextNode(fileIdentifierDto.getRepository());
      } else if (soapAction.equals(SOAP_ACTION_DELETE_FILE)) {
        SOAPElement soapBodyElem = soapBody.addChildElement("DeleteFile", "", NAMESPACE_URI);
        SOAPElement context = soapBodyElem.addChildElement("context");
        context.addNamespaceDeclaration("i", "http://www.w3.org/2001/XMLSchema-instance");
        context.addChildElement("ClientMachineName").addTextNode(machineName);
        SOAPElement metadata = soapBodyElem.addChildElement("file");
        metadata.addChildElement("FileID").addTextNode(fileIdentifierDto.getFileId());
        metadata.addChildElement("Repository").addTextNode(fileIdentifierDto.getRepository());
      }
      // saveChanges finalizes the message, including its MIME headers, before callSoap writes it
      // out.
      soapMessage.saveChanges();
      return soapMessage;
    } catch (Exception e) {
      logger.error("createSoapRequest - " + e.getMessage());
      throw new TsmanException(e.getMessage());
    }
  }
  
  /**
   * Builds the paged list query. Only the ListFileMetadataPaged action fills the body. Filter
   * fields are added one by one and only when non-null, so an all-null filter sends an empty
   * filter element.
   */
  private SOAPMessage createSOAPRequest(String soapAction, MetadataFilterDto metadataFilterDto, 
          HttpHeaders httpHeaders, int maxRecNums, int offset) {
    try {
      MessageFactory messageFactory = MessageFactory.newInstance();
      SOAPMessage soapMessage = messageFactory.createMessage();
      SOAPPart soapPart = soapMessage.getSOAPPart();
      SOAPEnvelope envelope = soapPart.getEnvelope();
      String machineName = httpHeaders.getFirst("X-CGM-CLIENTMACHINE");
      if (Objects.isNull(machineName)) {
        machineName = ServerUtils.getMachineName();
      }
      SOAPBody soapBody = envelope.getBody();
      if (soapAction.equals(SOAP_ACTION_LOAD_LIST_FILE_METADATA_PAGED)) {
        SOAPElement soapBodyElem = soapBody.addChildElement("ListFileMetadataPaged", "", NAMESPACE_URI);
        SOAPElement context = soapBodyElem.addChildElement("context");
        context.addNamespaceDeclaration("i","http://www.w3.org/2001/XMLSchema-instance");
        context.addChildElement("ClientMachineName").addTextNode(machineName);
        SOAPElement filter = soapBodyElem.addChildElement("filter");
        filter.addNamespaceDeclaration("i","http://www.w3.org/2001/XMLSchema-instance");
        if (metadataFilterDto.getRepository() != null) 
            filter.addChildElement("Repository").addTextNode(metadataFilterDto.getRepository());
        // The expiration bounds and the state are written with toString(), so their text form
        // depends on those types rather than on the fixed date pattern used for metadata updates.
        if (metadataFilterDto.getSignatureExpirationFrom() != null)
            filter.addChildElement("SignatureExpirationFrom").addTextNode(metadataFilterDto.getSignatureExpirationFrom().toString());
        if (metadataFilterDto.getSignatureExpirationTo() != null)
            filter.addChildElement("SignatureExpirationTo").addTextNode(metadataFilterDto.getSignatureExpirationTo().toString());
        if (metadataFilterDto.getSignatureStateInclude() != null)
            filter.addChildElement("SignatureStateInclude").addTextNode(metadataFilterDto.getSignatureStateInclude().toString());
        // An empty sort element is always sent; no sort criteria are set.
        SOAPElement sort = soapBodyElem.addChildElement("sort");
        sort.addNamespaceDeclaration("i","http://www.w3.org/2001/XMLSchema-instance");
        // Both numbers are written unchanged as decimal text. For example, offset 40 and
        // maxRecNums 20 give an offset element of 40 followed by a length element of 20.
        soapBodyElem.addChildElement("offset").addTextNode(Integer.toString(offset));
        soapBodyElem.addChildElement("length").addTextNode(Integer.toString(maxRecNums));
      }
      soapMessage.saveChanges();
      return soapMessage;
    } catch (Exception e) {
      logger.error("createSoapRequest - " + e.getMessage());
      throw new TsmanException(e.getMessage());
    }
  }
  
  /**
   * Builds requests that carry full metadata, for UpdateFileMetadata and PrepareMetadataForUpdate.
   * Both share the context and metadata sections and differ only in how the target is named. Any
   * other action produces an empty body.
   */
  private SOAPMessage createSOAPRequest(String soapAction, FileMetadataDto fileMetadataDto, HttpHeaders httpHeaders) {
    try {
      MessageFactory messageFactory = MessageFactory.newInstance();
      SOAPMessage soapMessage = messageFactory.createMessage();
      SOAPPart soapPart = soapMessage.getSOAPPart();
      SOAPEnvelope envelope = soapPart.getEnvelope();
      String machineName = httpHeaders.getFirst("X-CGM-CLIENTMACHINE");
      if (Objects.isNull(machineName)) {
        machineName = ServerUtils.getMachineName();
      }
      SOAPBody soapBody = envelope.getBody();
      if (soapAction.equals(SOAP_ACTION_UPDATE_FILE_METADATA) || soapAction.equals(SOAP_ACTION_PREPARE_METADATA_FOR_UPDATE)) {
        // Starts null, but the enclosing condition ensures one of the two branches below assigns
        // it before use.
        SOAPElement soapBodyElem = null;
        if (soapAction.equals(SOAP_ACTION_UPDATE_FILE_METADATA)) {
          soapBodyElem = soapBody.addChildElement("UpdateFileMetadata", "", NAMESPACE_URI);
        } else if (soapAction.equals(SOAP_ACTION_PREPARE_METADATA_FOR_UPDATE)) {
          soapBodyElem = soapBody.addChildElement("PrepareMetadataForUpdate", "", NAMESPACE_URI);  
        }
        SOAPElement context = soapBodyElem.addChildElement("context");
        context.addNamespaceDeclaration("i","http://www.w3.org/2001/XMLSchema-instance");
        context.addChildElement("ClientMachineName").addTextNode(machineName);
        // For an update, the target is a file element with an optional FileID and Repository. The
        // prepare variant instead sends a lowercase repository element directly under the
        // operation element.
        if (soapAction.equals(SOAP_ACTION_UPDATE_FILE_METADATA)) {               
            SOAPElement file = soapBodyElem.addChildElement("file");
            file.addNamespaceDeclaration("i","http://www.w3.org/2001/XMLSchema-instance");
            // FileID is added only when the DTO has one, and Repository below follows the same
            // rule.
            if (soapAction.equals(SOAP_ACTION_UPDATE_FILE_METADATA) && fileMetadataDto.getFileId() != null) {
                file.addChildElement("FileID").addTextNode(fileMetadataDto.getFileId());    
            }
            if (fileMetadataDto.getRepository()!= null) {
                file.addChildElement("Repository").addTextNode(fileMetadataDto.getRepository());    
            }
        } else if (soapAction.equals(SOAP_ACTION_PREPARE_METADATA_FOR_UPDATE)) {
            soapBodyElem.addChildElement("repository").addTextNode(fileMetadataDto.getRepository());
        }
        SOAPElement metadata = soapBodyElem.addChildElement("metadata");
        metadata.addNamespaceDeclaration("i","http://www.w3.org/2001/XMLSchema-instance");
        // The pattern gives a four-digit year, then month, day, hour, minute and second with two
        // digits each, joined by a literal T. It has no zone or offset, and any fraction of a
        // second is dropped.
        if (fileMetadataDto.getFileDate()!= null) {
            metadata.addChildElement("FileDate").addTextNode(fileMetadataDto.getFileDate().format(DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss")));    
        }
        if (fileMetadataDto.getPatientId()!= null) {
            metadata.addChildElement("PatientID").addTextNode(fileMetadataDto.getPatientId());    
        }
        if (fileMetadataDto.getSignatureCertificateThumbprint()!= null) {
            metadata.addChildElement("SignatureCertificateThumbprint").addTextNode(fileMetadataDto.getSignatureCertificateThumbprint());    
        }
        if (fileMetadataDto.getSignatureExpiration()!= null) {
            metadata.addChildElement("SignatureExpiration").addTextNode(fileMetadataDto.getSignatureExpiration().format(DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss")));    
        }
        // Unknown is never sent. getFileMetadataListFromDoc maps an empty SignatureState back to
        // Unknown, so both a null and an Unknown state leave the element out. Other states are
        // sent by enum constant name.
        if (fileMetadataDto.getSignatureState()!= null && fileMetadataDto.getSignatureState() != FileSignatureState.Unknown) {
            metadata.addChildElement("SignatureState").addTextNode(fileMetadataDto.getSignatureState().name());    
        }
        if(fileMetadataDto.getTag() != null) {
            metadata.addChildElement("Tag").addTextNode(fileMetadataDto.getTag());    
        }
        if (fileMetadataDto.getVisitID() != null) {
            metadata.addChildElement("VisitID").addTextNode(fileMetadataDto.getVisitID());    
        }
      }
      soapMessage.saveChanges();
      return soapMessage;
    } catch (Exception e) {
      logger.error("createSoapRequest - " + e.getMessage());
      throw new TsmanException(e.getMessage());
    }
  }
  
  /**
   * Asks the repository to prepare metadata for a new file and returns the text of
   * PrepareMetadataForAddResult. The reply is parsed as a SOAP message; a fault is logged, but
   * only a missing result element makes the call fail.
   */
  public String prepareMetadataForAdd(FileIdentifierDto fileIdentifierDto, HttpHeaders httpHeaders) {
    try {
      SOAPMessage soapRequest = createSOAPRequest(SOAP_ACTION_PREPARE_METADATA_FOR_ADD, fileIdentifierDto, httpHeaders);
      // callSoap yields the reply as text; it is turned back into UTF-8 bytes so that
      // MessageFactory can parse it from a stream.
      String response = new String(callSoap(soapRequest, SOAP_ACTION_PREPARE_METADATA_FOR_ADD, httpHeaders).getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
  
      try (InputStream inputStream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8))) {
        SOAPMessage soapResponse = MessageFactory.newInstance().createMessage(null, inputStream);
        // A SOAP fault is only logged here and processing goes on. The check for the missing
        // result element below is what turns the fault into an exception.
        if (Objects.nonNull(soapResponse.getSOAPBody().getElementsByTagName("faultstring").item(0))) {
          logger.error("prepareMetadataForAdd - chyba eRepository: faultstring " + soapResponse.getSOAPBody().getElementsByTagName("faultstring").item(0).getTextContent()); 
        }
        // requireNonNull throws NullPointerException with this message, which includes the values
        // of the X-CGM-AISTYPE and X-CGM-AISURL headers. The outer catch turns it into a
        // TsmanException with the same message.
        Objects.requireNonNull(soapResponse.getSOAPBody().getElementsByTagName("PrepareMetadataForAddResult").item(0), 
                "prepareMetadataForAdd - nelze vytvořit metadata v eRepository - aisType: " + 
                httpHeaders.getFirst("X-CGM-AISTYPE") + " - aisUrl: " + 
                httpHeaders.getFirst("X-CGM-AISURL"));
        // getTextContent joins the text of the element and all its descendants, so a structured
        // result would come back as concatenated text.
        return soapResponse.getSOAPBody().getElementsByTagName("PrepareMetadataForAddResult").item(0).getTextContent(); 
      }
    } catch (Exception e) {
      logger.error("prepareMetadataForAdd - chyba eRepository: " + e.getMessage());
      throw new TsmanException(e.getMessage());
    }
  }
  
  /**
   * Same flow as prepareMetadataForAdd, but the request comes from the full FileMetadataDto
   * overload. The prepared metadata can therefore include dates, patient, signature and tag
   * values. Returns the text of PrepareMetadataForUpdateResult.
   */
  public String prepareMetadataForUpdate(FileMetadataDto fileMetadataDto, HttpHeaders httpHeaders) {
    try {
      SOAPMessage soapRequest = createSOAPRequest(SOAP_ACTION_PREPARE_METADATA_FOR_UPDATE, fileMetadataDto, httpHeaders);
      String response = new String(callSoap(soapRequest, SOAP_ACTION_PREPARE_METADATA_FOR_UPDATE, httpHeaders).getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
  
      try (InputStream inputStream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8))) {
        SOAPMessage soapResponse = MessageFactory.newInstance().createMessage(null, inputStream);
        if (Objects.nonNull(soapResponse.getSOAPBody().getElementsByTagName("faultstring").item(0))) {
          logger.error("prepareMetadataForUpdate - chyba eRepository: faultstring " + soapResponse.getSOAPBody().getElementsByTagName("faultstring").item(0).getTextContent()); 
        }
        Objects.requireNonNull(soapResponse.getSOAPBody().getElementsByTagName("PrepareMetadataForUpdateResult").item(0), 
                "prepareMetadataForUpdate - nelze aktualizovat metadata v eRepository - aisType: " + 
                httpHeaders.getFirst("X-CGM-AISTYPE") + " - aisUrl: " + 
                httpHeaders.getFirst("X-CGM-AISURL"));
        return soapResponse.getSOAPBody().getElementsByTagName("PrepareMetadataForUpdateResult").item(0).getTextContent(); 
      }
    } catch (Exception e) {
      logger.error("prepareMetadataForUpdate - chyba eRepository: " + e.getMessage());
      throw new TsmanException(e.getMessage());
    }
  }
  
  /**
   * Sends the update and returns the text content of the UpdateFileMetadataResponse wrapper
   * element itself, not of a nested result element. The string is empty when that element holds no
   * text.
   */
  public String updateFileMetadata(FileMetadataDto fileMetadataDto, HttpHeaders httpHeaders) {
    try {
      SOAPMessage soapRequest = createSOAPRequest(SOAP_ACTION_UPDATE_FILE_METADATA, fileMetadataDto, httpHeaders);
      String response = new String(callSoap(soapRequest, SOAP_ACTION_UPDATE_FILE_METADATA, httpHeaders).getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
  
      try (InputStream inputStream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8))) {
        SOAPMessage soapResponse = MessageFactory.newInstance().createMessage(null, inputStream);
        if (Objects.nonNull(soapResponse.getSOAPBody().getElementsByTagName("faultstring").item(0))) {
          logger.error("updateFileMetadata - chyba eRepository: faultstring " + soapResponse.getSOAPBody().getElementsByTagName("faultstring").item(0).getTextContent()); 
        }
        Objects.requireNonNull(soapResponse.getSOAPBody().getElementsByTagName("UpdateFileMetadataResponse").item(0), 
                "updateFileMetadata - nelze aktualizovat metadata v eRepository - aisType: " + 
                httpHeaders.getFirst("X-CGM-AISTYPE") + " - aisUrl: " + 
                httpHeaders.getFirst("X-CGM-AISURL"));
        return soapResponse.getSOAPBody().getElementsByTagName("UpdateFileMetadataResponse").item(0).getTextContent(); 
      }
    } catch (Exception e) {
      logger.error("updateFileMetadata - chyba eRepository: " + e.getMessage());
      throw new TsmanException(e.getMessage());
    }
  } 
  
  /**
   * Looks up one file by ID and repository and returns a new FileIdentifierDto with only ID,
   * extension and path set. A reply without FileID is reported as file not found in the
   * TsmanException message.
   */
  public FileIdentifierDto loadFileMetadata(FileIdentifierDto fileIdentifierDto, HttpHeaders httpHeaders) {
    try {
      SOAPMessage soapRequest = createSOAPRequest(SOAP_ACTION_LOAD_FILE_METADATA, fileIdentifierDto, httpHeaders);
      // getBytes with the charset name "UTF8" declares UnsupportedEncodingException, which the
      // outer catch also covers.
      String response = new String(callSoap(soapRequest, SOAP_ACTION_LOAD_FILE_METADATA, httpHeaders).getBytes("UTF8"), StandardCharsets.UTF_8);

      try (InputStream inputStream = new ByteArrayInputStream(response.getBytes("UTF8"))) {
        SOAPMessage soapResponse = MessageFactory.newInstance().createMessage(null, inputStream);
        if (Objects.nonNull(soapResponse.getSOAPBody().getElementsByTagName("faultstring").item(0))) {
          logger.error("loadFileMetadata - chyba eRepository: faultstring "+ soapResponse.getSOAPBody().getElementsByTagName("faultstring").item(0).getTextContent());
        }
        Objects.requireNonNull(soapResponse.getSOAPBody().getElementsByTagName("FileID").item(0),
                String.format("loadFileMetadata - soubor s ID %s nenalezen v eRepository",fileIdentifierDto.getFileId()));
        String fileID = soapResponse.getSOAPBody().getElementsByTagName("FileID").item(0).getTextContent();
        // FilePath has no check of its own. If it is missing, the null item raises an exception
        // that ends in TsmanException like other failures.
        String filePath = soapResponse.getSOAPBody().getElementsByTagName("FilePath").item(0).getTextContent();
        // Extension is what follows the last dot of the file name, so "scan.final.pdf" gives "pdf"
        // and a dot in a directory name does not count. With no dot it is empty.
        String fileExtension = FilenameUtils.getExtension(filePath);
        FileIdentifierDto fileIdentifier = new FileIdentifierDto();
        fileIdentifier.setFileId(fileID);
        fileIdentifier.setFileExtension(fileExtension);
        // Paths.get interprets the returned path using the local file system's rules and throws
        // InvalidPathException if it cannot.
        fileIdentifier.setFilePath(Paths.get(filePath));
        return fileIdentifier;
      }
    } catch (Exception e) {
      logger.error("loadFileMetadata - chyba eRepository: " + e.getMessage());
      throw new TsmanException(e.getMessage());
    }
  }
  
  /**
   * Fetches one page of metadata matching the filter and maps each FileMetadataDto element in the
   * reply to a DTO. Returns an empty list when the response element is present but holds no
   * entries.
   */
  public List<FileMetadataDto> loadListFileMetadataPaged(MetadataFilterDto metadataFilterDto, HttpHeaders httpHeaders, int maxRecNums, int offset) {
    try {
      SOAPMessage soapRequest = createSOAPRequest(SOAP_ACTION_LOAD_LIST_FILE_METADATA_PAGED, metadataFilterDto, httpHeaders, maxRecNums, offset);
      String response = new String(callSoap(soapRequest, SOAP_ACTION_LOAD_LIST_FILE_METADATA_PAGED, httpHeaders).getBytes("UTF8"), StandardCharsets.UTF_8);
      
      try (InputStream inputStream = new ByteArrayInputStream(response.getBytes("UTF8"))) {
        SOAPMessage soapResponse = MessageFactory.newInstance().createMessage(null, inputStream);
        if (Objects.nonNull(soapResponse.getSOAPBody().getElementsByTagName("faultstring").item(0))) {
          logger.error("loadListFileMetadataPaged - chyba eRepository: faultstring "+ soapResponse.getSOAPBody().getElementsByTagName("faultstring").item(0).getTextContent());
        }
        // The response wrapper must exist. Its absence, as with a fault, raises the error with the
        // header values in the message.
        Objects.requireNonNull(soapResponse.getSOAPBody().getElementsByTagName("ListFileMetadataPagedResponse").item(0), 
                "loadListFileMetadataPaged - nelze nacist seznam souboru - aisType: " + 
                httpHeaders.getFirst("X-CGM-AISTYPE") + " - aisUrl: " + 
                httpHeaders.getFirst("X-CGM-AISURL"));
        // extractContentAsDocument moves the first body child into a new Document and removes it
        // from the body, so the SOAP body must not be read after this line.
        return getFileMetadataListFromDoc(soapResponse.getSOAPBody().extractContentAsDocument());
      }
    } catch (Exception e) {
      logger.error("listFileMetadataPaged - chyba eRepository: " + e.getMessage());
      throw new TsmanException(e.getMessage());
    }
  }
  
  /**
   * Posts the SOAP request to the local eRepository endpoint; returns an empty string on failure.
   */
  private String callSoap(SOAPMessage soapRequest, String soapAction, HttpHeaders httpHeaders) {     
    // A new client is created for each call and closed in the outer finally, so no connections are
    // pooled across calls.
    CloseableHttpClient httpClient = WinHttpClients.createDefault();
    try {
      HttpPost httpPost = new HttpPost(SOAP_ENDPOINT_URL);
      // Uses the SOAP 1.1 convention: a text/xml content type plus a SOAPAction header naming the
      // operation.
      httpPost.addHeader("Content-Type", "text/xml; charset=\"UTF-8\"");
      httpPost.addHeader("SOAPAction", soapAction);
      // Two of the caller's headers are passed on to the repository unchanged.
      httpPost.addHeader("X-CGM-AISTYPE", httpHeaders.getFirst("X-CGM-AISTYPE"));
      httpPost.addHeader("X-CGM-AISURL", httpHeaders.getFirst("X-CGM-AISURL"));
      
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // The finished envelope is serialized into memory and sent as one byte array.
      soapRequest.writeTo(outputStream);
      HttpEntity entity = new ByteArrayEntity(outputStream.toByteArray());
      httpPost.setEntity(entity);

      CloseableHttpResponse response = httpClient.execute(httpPost);
      try {
        ByteArrayOutputStream responseOutputStream = new ByteArrayOutputStream();
        // The whole body is read into memory and decoded as UTF-8 regardless of any charset in the
        // response headers. The HTTP status code is not inspected, so whatever body arrives is
        // returned and judged by the caller's parsing.
        response.getEntity().writeTo(responseOutputStream);
        return new String(responseOutputStream.toByteArray(), StandardCharsets.UTF_8);
      } finally {
        // Closing the response releases its connection before the client itself is closed in the
        // outer finally.
        response.close();
      }
    } catch (IOException | SOAPException e) {
      logger.error("callSoap - chyba při volání eRepository: " + e.getMessage()); 
      return "";
    } finally {
      // A failure while closing the client is only logged, so it never replaces the result or the
      // empty string returned above.
      try {
        httpClient.close();
      } catch (IOException e) {
        logger.error("callSoap - chyba při volání eRepository: " + e.getMessage());
        logger.error(e.getMessage());       
      }
    }
  }
  
  /**
   * Deletes one file by ID and repository and returns the text of DeleteFileResponse. Unlike the
   * other calls, a fault string is not logged separately. A missing response element is reported
   * with the file ID.
   */
  public String deleteFile(FileIdentifierDto fileIdentifierDto, HttpHeaders httpHeaders) {
    try {
      SOAPMessage soapRequest = createSOAPRequest(SOAP_ACTION_DELETE_FILE, fileIdentifierDto, httpHeaders);
      String response = new String(callSoap(soapRequest, SOAP_ACTION_DELETE_FILE, httpHeaders).getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
  
      try (InputStream inputStream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8))) {
        SOAPMessage soapResponse = MessageFactory.newInstance().createMessage(null, inputStream);
        Objects.requireNonNull(soapResponse.getSOAPBody().getElementsByTagName("DeleteFileResponse").item(0), "DeleteFile - nelze smazat soubor s id: " + fileIdentifierDto.getFileId());
        return soapResponse.getSOAPBody().getElementsByTagName("DeleteFileResponse").item(0).getTextContent();
      }
    } catch (Exception e) {
      logger.error("DeleteFile - chyba eRepository: " + e.getMessage());
      throw new TsmanException(e.getMessage());
    }
  }
       
  /**
   * Collects every FileMetadataDto element in the extracted document, in document order, and
   * copies known child elements into a new DTO for each one. Child elements with other names are
   * ignored.
   */
  private List<FileMetadataDto> getFileMetadataListFromDoc(Document xmlDoc) {
    List<FileMetadataDto> fileMetadataList = new ArrayList<>();
    
    try {
      NodeList nodeList = xmlDoc.getElementsByTagName("FileMetadataDto");
      for (int i = 0; i < nodeList.getLength(); i++) { 
        FileMetadataDto fileMetadataDto = new FileMetadataDto();
        Node node = nodeList.item(i);
        // Only nodes that carry namespace information have a local name. An element without it
        // fails this test and is left out of the result.
        if ("FileMetadataDto".equals(node.getLocalName())) {
          // Child nodes include whitespace text nodes. Their local name is null, so they match
          // none of the tests below.
          NodeList childNodes = node.getChildNodes();
          for (int j = 0; j < childNodes.getLength(); j++) {
            String nodeName = childNodes.item(j).getLocalName();
            String nodeText = childNodes.item(j).getTextContent();
            // Created, FileDate and SignatureExpiration are skipped when empty and otherwise
            // parsed as ISO local date-times. A value carrying an offset or zone fails to parse
            // and aborts the whole list.
            if ("Created".equals(nodeName) && !nodeText.isEmpty()) {
              fileMetadataDto.setCreated(LocalDateTime.parse(nodeText));
            }
            if ("Creator".equals(nodeName)) {
              fileMetadataDto.setCreator(nodeText);
            }
            if ("FileDate".equals(nodeName)  && !nodeText.isEmpty()) {
              fileMetadataDto.setFileDate(LocalDateTime.parse(nodeText));
            }
            if ("FileID".equals(nodeName)) {
              fileMetadataDto.setFileId(nodeText);
            }
            if ("FilePath".equals(nodeName)) {
              fileMetadataDto.setFilePath(nodeText);
            }
            // Length and Modified are parsed without an empty check. An empty or non-numeric value
            // raises an exception that fails the whole page rather than one entry.
            if ("Length".equals(nodeName)) {
              fileMetadataDto.setLength(Long.parseLong(nodeText));
            }
            if ("Modified".equals(nodeName)) {
              fileMetadataDto.setModified(LocalDateTime.parse(nodeText));
            }
            if ("PatientID".equals(nodeName)) {
              fileMetadataDto.setPatientId(nodeText);
            }
            if ("Repository".equals(nodeName)) {
              fileMetadataDto.setRepository(nodeText);
            }
            if ("Sha256".equals(nodeName)) {
              fileMetadataDto.setSha256(nodeText);
            }
            if ("SignatureCertificateThumbprint".equals(nodeName)) {
              fileMetadataDto.setSignatureCertificateThumbprint(nodeText);
            }
            if ("SignatureExpiration".equals(nodeName) && !nodeText.isEmpty()) {
              fileMetadataDto.setSignatureExpiration(LocalDateTime.parse(nodeText));
            }
            if ("SignatureState".equals(nodeName)) {
              // An empty state maps to Unknown. Any other text must equal an enum constant name
              // exactly, including case, or valueOf throws.
              fileMetadataDto.setSignatureState(nodeText.isEmpty()?FileSignatureState.Unknown:FileSignatureState.valueOf(nodeText));
            }
            if ("Tag".equals(nodeName)) {
              fileMetadataDto.setTag(nodeText);
            }
            if ("VisitID".equals(nodeName)) {
              fileMetadataDto.setVisitID(nodeText);
            }
          }
          // The DTO is added even if none of its children matched, leaving every field at its
          // default.
          fileMetadataList.add(fileMetadataDto);
        }
      }      
      return fileMetadataList;
    } catch (Exception e) {
      logger.error(String.format("getFileMetadataListFromDoc->Exception|%s", e.toString()));
      throw new TsmanException(e.getMessage());
    }    
  }
}
