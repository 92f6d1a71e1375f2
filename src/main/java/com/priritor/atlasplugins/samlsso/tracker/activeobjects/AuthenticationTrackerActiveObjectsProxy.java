/*
 * Implements AuthenticationTracker on top of one ActiveObjects row, AoAuthenticationTracker, which
 * is looked up by trackerId on each data access, so the proxy holds no tracker data besides the
 * id. Each write runs inside activeObjects.executeInTransaction: it fetches the row through getAo,
 * changes one or more columns and stores them through save, which also stamps lastModified. Lists
 * and structured results are kept as JSON text in single columns. These include SAML message
 * infos, exception infos, request infos, messages, login information, and transformer and sync
 * results. Each add decodes the whole list, changes it and writes it back. Most failures follow
 * repository.isCatchExceptions: when it is false they are rethrown wrapped in
 * AoProxyRuntimeException, and when it is true they are logged and the method returns a fallback
 * value or skips the write.
 */
package com.priritor.atlasplugins.samlsso.tracker.activeobjects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.priritor.atlasplugins.samlsso.ImmutableLoginInformation;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.ImmutableMessageWithTimestamp;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.tracker.ExceptionInfo;
import com.priritor.samlwrapper.api.tracker.ImmutableExceptionInfo;
import com.priritor.samlwrapper.api.tracker.MessageWithTimestamp;
import com.priritor.samlwrapper.api.tracker.RequestInfo;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerListener;
import com.priritor.samlwrapper.api.tracker.SAMLMessageInformation;
import com.priritor.samlwrapper.api.tracker.TrackerUtil;
import com.priritor.samlwrapper.api.tracker.formatter.FormattingTuple;
import com.priritor.samlwrapper.api.tracker.formatter.MessageFormatter;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.ImmutableAtlasUserResult;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.usersync.api.SyncSingleUserResult;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jackson serializes the proxy through its public getters, so toJsonString gives a snapshot of the
 * stored row. Each of those getters reads the row again through getAo, so one serialization
 * performs one row lookup per exposed property.
 */
@JsonAutoDetect
@SuppressWarnings
    ( {
        "checkstyle:ClassFanOutComplexity",
        "checkstyle:MethodCount",
        "checkstyle:MethodLength",
        "checkstyle:ExecutableStatementCount",
        "checkstyle:FinalClass",
        "Duplicates"
    } )
public class AuthenticationTrackerActiveObjectsProxy implements AuthenticationTracker
{
  // Cap handed to Utils.truncate for userId, samlRequestId and samlLogoutRequestId before they are
  // stored. The other string setters store their value without this cap.
  public static final int STRING_LENGTH = 255;
  private static final Logger logger = LoggerFactory.getLogger( AuthenticationTrackerActiveObjectsProxy.class );
  // The anonymous subclass keeps the generic element type at runtime, so Jackson builds
  // ImmutableMessageWithTimestamp elements for the bare message array instead of generic maps.
  private static final TypeReference<List<ImmutableMessageWithTimestamp>> TR_LIST_MESSAGEWITHTIMESTAMP = new TypeReference<List<ImmutableMessageWithTimestamp>>(
  )
  {
  };
  // One mapper and one writer are shared by all instances. Jackson's ObjectMapper and ObjectWriter
  // may be used from several threads once configured, and nothing in this class reconfigures them.
  private static final ObjectMapper objectMapper = new ObjectMapper();
  private static final ObjectWriter jsonWriter = objectMapper.writer();
  // Logged on failures and, in catching mode, also returned as the value by many String getters,
  // so a caller can receive this text in place of stored data.
  private static final String ERRORMSG = "Tracker Operation Failed!";
  // The repository and ActiveObjects handle are excluded from JSON, so toJsonString and toJsonNode
  // serialize only the tracker's data accessors.
  @JsonIgnore
  private final ActiveObjectAuthenticationTrackerRepository repository;
  // Taken from the repository once in the constructor and used for every row lookup and every
  // transaction.
  @JsonIgnore
  private final ActiveObjects activeObjects;
  // Primary key of the AoAuthenticationTracker row and the only tracker state the proxy keeps. It
  // also drives equals, hashCode, toString and the log prefix in add(Logger, ...).
  private final String trackerId;

  // Does not touch the row, so a proxy can be built for an id whose row is missing. The missing
  // row only shows up as an IllegalStateException from getAo on first access. repository must be
  // non-null because its ActiveObjects handle is read here.
  public AuthenticationTrackerActiveObjectsProxy(
      final String trackerId,
      final ActiveObjectAuthenticationTrackerRepository repository )
  {
    this.repository = repository;
    this.trackerId = trackerId;
    activeObjects = repository.getActiveObjects();
  }

  @Override
  public Status getStatus()
  {
    try
    {
      // Any failure, including a missing row, yields Status.ERROR whatever isCatchExceptions says.
      // The exception itself is not passed to the logger.
      return getAo().getStatus();
    }
    catch ( Exception e )
    {
      logger.error( ERRORMSG );
      return Status.ERROR;
    }
  }

  @Override
  public void setStatus( final Status newStatus )
  {
    try
    {
      // executeInTransaction needs a callback that returns a value, hence the trailing return
      // null. The read, the change and save all happen in the same transaction.
      activeObjects.executeInTransaction( () ->
      {
        logger.debug( "Setting status to {}", newStatus );
        AoAuthenticationTracker ao = getAo();
        ao.setStatus( newStatus );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      // With catching disabled the failure leaves as an unchecked AoProxyRuntimeException, so the
      // notification below is skipped. With catching enabled it is logged and execution falls
      // through.
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
    // Placed after the try block, so the repository is told of a change even when the write failed
    // and the exception was only logged.
    repository.notifiyStatusChange( this );
  }

  @Override
  public String getStatusMessage()
  {
    try
    {
      return getAo().getStatusMessage();
    }
    catch ( Exception e )
    {
      // Like getStatus, this swallows every failure regardless of isCatchExceptions. A null result
      // means either that no message is stored or that the read failed.
      logger.error( ERRORMSG );
      return null;
    }
  }

  public void setStatusMessage( final String statusMessage )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        logger.debug( "Setting statusMessage to {}", statusMessage );
        AoAuthenticationTracker ao = getAo();
        ao.setStatusMessage( statusMessage );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
    // A status message change is announced through the same repository call as a status change,
    // and also runs after a caught failure.
    repository.notifiyStatusChange( this );
  }

  @Override
  public String getSelectionMethod()
  {
    try
    {
      return getAo().getSelectionMethod();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      // In catching mode this answers ERRORMSG, as most String getters do. The String getters that
      // answer null instead are getStatusMessage, getProtocolType, getClientId, getNonce,
      // getCodeVerifier and getIdToken.
      return ERRORMSG;
    }
  }

  @Override
  public void setSelectionMethod( final String selectionMethod )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        // Every string setter routes its value through Utils.nullForEmpty before it reaches the
        // column, so the storage rule for empty input is decided there, not here.
        ao.setSelectionMethod( Utils.nullForEmpty( selectionMethod ) );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  @Override
  public String getOriginalUrl()
  {
    try
    {
      return getAo().getOriginalUrl();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return ERRORMSG;
    }
  }

  @Override
  public void setOriginalUrl( final String originalUrl )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        ao.setOriginalUrl( Utils.nullForEmpty( originalUrl ) );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  @Override
  public String getFullRedirectUrl()
  {
    try
    {
      return getAo().getFullRedirectUrl();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return ERRORMSG;
    }
  }

  @Override
  public void setFullRedirectUrl( final String fullRedirectUrl )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        ao.setFullRedirectUrl( Utils.nullForEmpty( fullRedirectUrl ) );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  @Override
  public String getUserId()
  {
    try
    {
      return getAo().getUserId();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return ERRORMSG;
    }
  }

  @Override
  public void setUserId( final String userId )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        // Utils.truncate gets STRING_LENGTH (255) before nullForEmpty runs, so the emptiness check
        // sees the already shortened value.
        ao.setUserId( Utils.nullForEmpty( Utils.truncate( userId, STRING_LENGTH ) ) );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  @Override
  public String getFullName()
  {
    try
    {
      return getAo().getFullName();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return ERRORMSG;
    }
  }

  @Override
  public void setFullName( final String fullName )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        ao.setFullName( Utils.nullForEmpty( fullName ) );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  @Override
  public String getEmailAddress()
  {
    try
    {
      return getAo().getEmailAddress();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return ERRORMSG;
    }
  }

  @Override
  public void setEmailAddress( final String emailAddress )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        ao.setEmailAddress( Utils.nullForEmpty( emailAddress ) );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  @Override
  public void setNotificationMail( final String emailAddress )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        // Writes the notification-mail column, which is separate from the column setEmailAddress
        // writes, even though the parameter here is also named emailAddress.
        ao.setNotificationMail( Utils.nullForEmpty( emailAddress ) );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  @Override
  public String getNotificationMail()
  {
    try
    {
      return getAo().getNotificationMail();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return ERRORMSG;
    }
  }

  @Override
  public String getConfirmationMessage()
  {
    try
    {
      return getAo().getConfirmationMessage();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return ERRORMSG;
    }
  }

  @Override
  public void setConfirmationMessage( final String confirmationMessage )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        ao.setConfirmationMessage( Utils.nullForEmpty( confirmationMessage ) );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  @Override
  public boolean isConfirmed()
  {
    try
    {
      return getAo().isConfirmed();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      // A failed read in catching mode reports false, which looks the same as a tracker that was
      // never confirmed.
      return false;
    }
  }

  @Override
  public void setConfirmed( final boolean confirmed )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        ao.setConfirmed( confirmed );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  @Override
  public boolean isCreatedUser()
  {
    try
    {
      return getAo().isCreatedUser();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return false;
    }
  }

  @Override
  public void setCreatedUser( final boolean created )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        // Also set to true, and never back to false, by setUpdateFromConnectorResult and
        // setUpdateFromSAMLResult when the result's operation is ADDED.
        ao.setCreatedUser( created );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  @Override
  public boolean isUpdatedUser()
  {
    try
    {
      return getAo().isUpdatedUser();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return false;
    }
  }

  @Override
  public void setUpdatedUser( final boolean updated )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        // setUpdateFromConnectorResult and setUpdateFromSAMLResult OR into this flag instead of
        // overwriting it, so only this setter can turn it back to false.
        ao.setUpdatedUser( updated );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  @Override
  public String getTrackerId()
  {
    // Answered from the field without touching the row, so it still works after the row is gone.
    return trackerId;
  }

  @Override
  public SamlStatus getSamlStatus()
  {
    try
    {
      return getAo().getSamlStatus();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      // In catching mode a failed read answers SamlStatus.ERROR, so it looks like a tracker that
      // is in an error state.
      return SamlStatus.ERROR;
    }
  }

  public void setSamlStatus( final SamlStatus status )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        ao.setSamlStatus( status );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  // Appends or replaces by equality. The stored list is decoded, and an entry equal to the new one
  // is swapped out for it at its old position. Example: stored [A, B, C] plus B2, where B2 equals
  // B, gives [A, B2, C]. A new D gives [A, B, C, D].
  public void add( final SAMLMessageInformation samlMessageInformation )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        // Get list and look if an equal one exists already, if yes replace it
        final List<SAMLMessageInformation> messageInformations = readSAMLMessageInformations(
          ao.getSamlMessageInformationJson() );

        // indexOf compares with equals, so the SAMLMessageInformation implementation decides what
        // counts as the same message. Only the first equal entry is found.
        int index = messageInformations.indexOf( samlMessageInformation );
        if ( index >= 0 )
        {
          // Removing and then inserting at the same index keeps the entry's place in the order
          // instead of moving it to the end.
          messageInformations.remove( index );
          messageInformations.add( index, samlMessageInformation );
          logger.debug( "Replacing SAMLMessageInformation at position {}", index );
        }
        else
        {
          messageInformations.add( samlMessageInformation );
        }
        final SamlMessageInformationWrapper wrapper = new SamlMessageInformationWrapper();
        // The list is written inside a wrapper object, which is the shape
        // readSAMLMessageInformations expects when it reads the column back.
        wrapper.samlMessageInformations = messageInformations;
        try
        {
          String jsonToWrite = jsonWriter.writeValueAsString( wrapper );
          ao.setSamlMessageInformationJson( jsonToWrite );
          save( ao );
        }
        catch ( Exception e1 )
        {
          // A serialization failure is only logged, whatever isCatchExceptions says. save is then
          // skipped, so the row keeps its previous JSON.
          logger.error( "Creating SamlMessageInformation-JSON failed", e1 );
        }
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  public List<SAMLMessageInformation> getSAMLMessageInformations()
  {
    // Parse failures are handled inside readSAMLMessageInformations according to the repository
    // flag. A null or empty column yields an empty list.
    return readSAMLMessageInformations( getAo().getSamlMessageInformationJson() );
  }

  public LoginInformation getLoginInformation()
  {
    try
    {
      // Reads back the JSON written by setLoginInformation as ImmutableLoginInformation. A null or
      // empty column yields null without any parse attempt.
      return loadFromJson( getAo().getLoginInformationJson(), ImmutableLoginInformation.class );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return null;
    }
  }

  public void setLoginInformation( final LoginInformation loginInformation )
  {
    // A null argument is ignored and any previously stored login information stays in place, so
    // this setter cannot clear the column.
    if ( loginInformation != null )
    {
      try
      {
        // Serialization happens before the transaction opens. If it throws, no transaction runs
        // and the row is untouched. The same order is used by the other JSON result setters below.
        String jsonString = jsonWriter.writeValueAsString( loginInformation );
        if ( jsonString != null )
        {
          activeObjects.executeInTransaction( () ->
          {
            AoAuthenticationTracker ao = getAo();
            ao.setLoginInformationJson( Utils.nullForEmpty( jsonString ) );
            save( ao );
            return null;
          } );
        }
      }
      catch ( Exception e )
      {
        if ( !repository.isCatchExceptions() )
        {
          throw new AoProxyRuntimeException( e );
        }
        logger.error( ERRORMSG, e );
      }
    }
  }

  @Override
  public void setUserLookupTransformerResult(
      final AttributeTransformationResult userLookupTransformerResult )
  {
    if ( userLookupTransformerResult != null )
    {
      try
      {
        // Stored in its own column, separate from the connector lookup result and from the
        // per-attribute map, so the three results can be set independently.
        String jsonString = jsonWriter.writeValueAsString( userLookupTransformerResult );
        if ( jsonString != null )
        {
          activeObjects.executeInTransaction( () ->
          {
            AoAuthenticationTracker ao = getAo();
            ao.setULookupATCResultJson( Utils.nullForEmpty( jsonString ) );
            save( ao );
            return null;
          } );
        }
      }
      catch ( Exception e )
      {
        if ( !repository.isCatchExceptions() )
        {
          throw new AoProxyRuntimeException( e );
        }
        logger.error( ERRORMSG, e );
      }
    }

  }

  @Override
  public AttributeTransformationResult getUserLookupTransformerResult()
  {
    try
    {
      return loadFromJson( getAo().getULookupATCResultJson(), AttributeTransformationResult.class );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return null;
    }
  }

  @Override
  public void setConnectorLookupTransformerResult(
      final AttributeTransformationResult connectorLookupTransformerResult )
  {
    if ( connectorLookupTransformerResult != null )
    {
      try
      {
        String jsonString = jsonWriter.writeValueAsString( connectorLookupTransformerResult );
        if ( jsonString != null )
        {
          activeObjects.executeInTransaction( () ->
          {
            AoAuthenticationTracker ao = getAo();
            ao.setCLookupATCResultJson( Utils.nullForEmpty( jsonString ) );
            save( ao );
            return null;
          } );
        }
      }
      catch ( Exception e )
      {
        if ( !repository.isCatchExceptions() )
        {
          throw new AoProxyRuntimeException( e );
        }
        logger.error( ERRORMSG, e );
      }
    }

  }

  @Override
  public AttributeTransformationResult getConnectorLookupTransformerResult()
  {
    try
    {
      // Same decode path as getUserLookupTransformerResult, but it reads the connector lookup
      // column.
      return loadFromJson( getAo().getCLookupATCResultJson(), AttributeTransformationResult.class );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return null;
    }
  }

  @Override
  public void setAttributeTransformerResults(
      final Map<String, AttributeTransformationResult> transformerResults )
  {
    if ( transformerResults != null )
    {
      try
      {
        // The whole map is serialized as one JSON object keyed by the map's keys and stored in a
        // single column. It replaces the previous map and is not merged into it.
        String jsonString = jsonWriter.writeValueAsString( transformerResults );
        if ( jsonString != null )
        {
          activeObjects.executeInTransaction( () ->
          {
            AoAuthenticationTracker ao = getAo();
            ao.setATResultJson( Utils.nullForEmpty( jsonString ) );
            save( ao );
            return null;
          } );
        }
      }
      catch ( Exception e )
      {
        if ( !repository.isCatchExceptions() )
        {
          throw new AoProxyRuntimeException( e );
        }
        logger.error( ERRORMSG, e );
      }
    }
  }

  @Override
  public Map<String, AttributeTransformationResult> getAttributeTransformerResults()
  {
    try
    {
      String attributeTransformerResultJson = getAo().getATResultJson();
      // Uses the TypeReference overload so map values deserialize as
      // AttributeTransformationResult rather than as generic maps.
      return loadFromJson(
          attributeTransformerResultJson,
          new TypeReference<HashMap<String, AttributeTransformationResult>>()
          {
          } );

    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return null;
    }
  }

  @Override
  public SyncSingleUserResult getUpdateFromConnectorResult()
  {
    try
    {
      // Only the raw result is decoded here. The created and updated flags derived from it at
      // write time live in their own columns.
      return loadFromJson( getAo().getConnectorResultJson(), SyncSingleUserResult.class );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return null;
    }
  }

  @Override
  public void setUpdateFromConnectorResult( final SyncSingleUserResult connectorResult )
  {
    if ( connectorResult != null )
    {
      try
      {
        String jsonString = jsonWriter.writeValueAsString( connectorResult );
        if ( jsonString != null )
        {
          activeObjects.executeInTransaction( () ->
          {
            AoAuthenticationTracker ao = getAo();
            // An ADDED operation of the user update marks the user as created. Any other operation,
            // or a result without a user update, ORs isModified into the existing updated flag, so
            // once set true it stays true across later results.
            final AtlasUserResult userResult = connectorResult.getUpdateUserResult();
            if ( userResult != null && userResult.getOperation() == AtlasUserResult.Operation.ADDED )
            {
              ao.setCreatedUser( true );
            }
            else
            {
              // Example: with created=false and updated=false, a non-ADDED result that reports
              // modified sets updated=true. A later unmodified result computes true OR false and
              // keeps updated=true. An ADDED result sets created=true and does not touch updated.
              ao.setUpdatedUser( ao.isUpdatedUser() || userResult != null && userResult.isModified() );
            }
            ao.setConnectorResultJson( Utils.nullForEmpty( jsonString ) );
            save( ao );
            return null;
          } );
        }
      }
      catch ( Exception e )
      {
        if ( !repository.isCatchExceptions() )
        {
          throw new AoProxyRuntimeException( e );
        }
        logger.error( ERRORMSG, e );
      }
    }
  }

  @Override
  public AtlasUserResult getUpdateFromSAMLResult()
  {
    try
    {
      // Decoded as the concrete ImmutableAtlasUserResult, while the setter accepts any
      // AtlasUserResult.
      return loadFromJson( getAo().getSAMLResultJson(), ImmutableAtlasUserResult.class );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return null;
    }
  }

  @Override
  public void setUpdateFromSAMLResult( final AtlasUserResult result )
  {
    if ( result != null )
    {
      try
      {
        String jsonString = jsonWriter.writeValueAsString( result );
        if ( jsonString != null )
        {
          activeObjects.executeInTransaction( () ->
          {
            AoAuthenticationTracker ao = getAo();
            // Same flag rule as setUpdateFromConnectorResult, but the result here is never null,
            // so only its operation and isModified decide. ADDED sets createdUser, and anything
            // else ORs isModified into updatedUser.
            if ( result.getOperation() == AtlasUserResult.Operation.ADDED )
            {
              ao.setCreatedUser( true );
            }
            else
            {
              ao.setUpdatedUser( ao.isUpdatedUser() || result.isModified() );
            }
            ao.setSAMLResultJson( Utils.nullForEmpty( jsonString ) );
            save( ao );
            return null;
          } );
        }
      }
      catch ( Exception e )
      {
        if ( !repository.isCatchExceptions() )
        {
          throw new AoProxyRuntimeException( e );
        }
        logger.error( ERRORMSG, e );
      }
    }
  }

  public List<ExceptionInfo> getExceptionInfos()
  {
    // Decoding and its error handling are left to readExceptionInfos.
    String jsonString = getAo().getExceptionInfoJson();
    return readExceptionInfos( jsonString );
  }

  // Null or empty JSON, and a parse failure in catching mode, both give a fresh empty ArrayList,
  // which add(Throwable) can append to.
  private List<ExceptionInfo> readExceptionInfos( final String jsonString )
  {
    if ( jsonString != null && !jsonString.isEmpty() )
    {
      try
      {
        logger.warn( "==== JSON {}", jsonString );
        // The column holds a wrapper object whose exceptionInfos field carries the list, which
        // matches what add(Throwable) writes.
        final ExceptionInfoWrapper wrapper = objectMapper.readValue( jsonString, ExceptionInfoWrapper.class );
        return wrapper.exceptionInfos;
      }
      catch ( Exception e )
      {
        if ( !repository.isCatchExceptions() )
        {
          throw new AoProxyRuntimeException( e );
        }
        logger.error( "Reading exception infos from JSON failed, returning empty list", e );
      }
    }
    return new ArrayList<>();
  }

  // Read-modify-write of the whole exception list in one transaction: decode, append, re-encode
  // and save. Nothing is ever removed, so the column grows by one entry per call.
  @Override
  public void add( final Throwable exToAdd )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker tracker = getAo();
        final String jsonString = tracker.getExceptionInfoJson();
        final List<ExceptionInfo> exceptionInfos = readExceptionInfos( jsonString );
        // The ImmutableExceptionInfo is built from the throwable at call time, and the list is
        // then re-encoded whole.
        exceptionInfos.add( new ImmutableExceptionInfo( exToAdd ) );
        final ExceptionInfoWrapper wrapper = new ExceptionInfoWrapper();
        wrapper.exceptionInfos = exceptionInfos;
        try
        {
          String jsonToWrite = jsonWriter.writeValueAsString( wrapper );
          tracker.setExceptionInfoJson( jsonToWrite );
          save( tracker );
        }
        catch ( Exception e1 )
        {
          // As in the SAML info add, an encoding failure is logged regardless of isCatchExceptions
          // and nothing is saved.
          logger.error( "Creating ExceptionInfo-JSON failed", e1 );
        }
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  // Same read-append-write cycle for the message log, but the messages are stored as a bare JSON
  // array with no wrapper, which is why reading needs TR_LIST_MESSAGEWITHTIMESTAMP. Unlike
  // add(Throwable), an encoding failure here is rethrown when catching is off.
  private void add( final String message, final Level level )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker tracker = getAo();
        final String jsonString = tracker.getMessageJson();
        final List<MessageWithTimestamp> messages = readMessagesWithTimestamps( jsonString );
        messages.add( ImmutableMessageWithTimestamp.create( message, level ) );
        try
        {
          String jsonToWrite = jsonWriter.writeValueAsString( messages );
          tracker.setMessageJson( jsonToWrite );
          save( tracker );
        }
        catch ( Exception e1 )
        {
          if ( !repository.isCatchExceptions() )
          {
            throw new AoProxyRuntimeException( e1 );
          }
          logger.error( "Creating Messages-JSON failed", e1 );
        }
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  // Formats the message once and stores the formatted text. It then stores any throwable the
  // formatter returns as a separate exception entry, and finally forwards the call to
  // destinationLogger. Each store is its own transaction, so a failure in one does not undo the
  // other.
  @Override
  public void add( final Logger destinationLogger, final Level level, final String message, final Object... args )
  {
    // MessageFormatter.arrayFormat fills the placeholders in message from args and can also single
    // out a throwable. Both parts come back in the FormattingTuple.
    FormattingTuple tuple = MessageFormatter.arrayFormat( message, args );
    add( tuple.getMessage(), level );
    // An exception entry is added only when the formatter found a throwable, and it goes through
    // add(Throwable) and that method's own transaction.
    if ( tuple.getThrowable() != null )
    {
      add( tuple.getThrowable() );
    }
    // TrackerUtil receives the unformatted message and the original args with the tracker id
    // prefixed, so the destination logger does its own substitution. Only the stored copy is
    // preformatted.
    TrackerUtil.log( trackerId + ": " + message, level, destinationLogger, args );
  }

  public List<MessageWithTimestamp> getMessages()
  {
    try
    {
      String jsonString = getAo().getMessageJson();
      return readMessagesWithTimestamps( jsonString );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      // Collections.emptyList is immutable, unlike the lists readMessagesWithTimestamps returns,
      // so callers must not add to the result of a failed read.
      return Collections.emptyList();
    }
  }

  // Same cycle as add(Throwable), with the request infos kept inside a RequestInfoWrapper. The
  // given RequestInfo is appended as it is, with no duplicate check.
  @Override
  public void add( final RequestInfo requestInfo )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker tracker = getAo();
        final String jsonString = tracker.getRequestInfoJson();
        final List<RequestInfo> requestInfos = readRequestInfos( jsonString );
        requestInfos.add( requestInfo );
        final RequestInfoWrapper wrapper = new RequestInfoWrapper();
        wrapper.requestInfos = requestInfos;
        try
        {
          String jsonToWrite = jsonWriter.writeValueAsString( wrapper );
          tracker.setRequestInfoJson( jsonToWrite );
          save( tracker );
        }
        catch ( Exception e1 )
        {
          if ( !repository.isCatchExceptions() )
          {
            throw new AoProxyRuntimeException( e1 );
          }
          logger.error( "Creating RequestInfo-JSON failed", e1 );
        }
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  private List<MessageWithTimestamp> readMessagesWithTimestamps( final String jsonString )
  {
    if ( jsonString != null && !jsonString.isEmpty() )
    {
      try
      {
        // Jackson builds an ArrayList for a List target, so the result can be appended to. The raw
        // cast is needed because a List of ImmutableMessageWithTimestamp is not a List of
        // MessageWithTimestamp to the compiler.
        return (List) objectMapper.readValue( jsonString, TR_LIST_MESSAGEWITHTIMESTAMP );
      }
      catch ( Exception e )
      {
        if ( !repository.isCatchExceptions() )
        {
          throw new AoProxyRuntimeException( e );
        }
        logger.error( "Reading messages from JSON failed, returning empty list", e );
      }
    }
    return new ArrayList<>();
  }

  public List<RequestInfo> getRequestInfos()
  {
    // Returned only from the catch. A successful read returns the list that readRequestInfos
    // produced.
    final List<RequestInfo> ret = new ArrayList<>();
    try
    {
      final String jsonString = getAo().getRequestInfoJson();
      return readRequestInfos( jsonString );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( "Reading RequestInfos from JSON failed, returning empty list", e );
      return ret;
    }
  }

  // Null or empty input, or a parse failure in catching mode, yields an empty ArrayList.
  private List<RequestInfo> readRequestInfos( final String jsonString )
  {
    final List<RequestInfo> ret = new ArrayList<>();
    if ( jsonString != null && !jsonString.isEmpty() )
    {
      try
      {
        final RequestInfoWrapper wrapper = objectMapper.readValue( jsonString, RequestInfoWrapper.class );
        return wrapper.requestInfos;
      }
      catch ( Exception e )
      {
        if ( !repository.isCatchExceptions() )
        {
          throw new AoProxyRuntimeException( e );
        }
        logger.error( "Reading RequestInfos from JSON failed, returning empty list", e );
        return ret;
      }
    }
    return ret;
  }

  // Mirrors readRequestInfos for the SAML message wrapper. The add method above relies on getting
  // back a list it can modify in place.
  private List<SAMLMessageInformation> readSAMLMessageInformations( final String jsonString )
  {
    final List<SAMLMessageInformation> ret = new ArrayList<>();
    if ( jsonString != null && !jsonString.isEmpty() )
    {
      try
      {
        final SamlMessageInformationWrapper wrapper = objectMapper.readValue( jsonString, SamlMessageInformationWrapper.class );
        return wrapper.samlMessageInformations;
      }
      catch ( Exception e )
      {
        if ( !repository.isCatchExceptions() )
        {
          throw new AoProxyRuntimeException( e );
        }
        logger.error( "Reading SamlMessageInformations from JSON failed, returning empty list", e );
        return ret;
      }
    }
    return ret;
  }

  @Override
  public long getCreated()
  {
    try
    {
      // The creation stamp is only read here. Nothing in this class writes it, unlike
      // lastModified, which save updates.
      return getAo().getCreated();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      // A failed read in catching mode gives 0, which the UTC string methods then render as the
      // epoch.
      return 0;
    }
  }

  @Override
  public long getLastModified()
  {
    try
    {
      // Milliseconds since the epoch, as stamped by save on the row's last write.
      return getAo().getLastModified();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return 0;
    }
  }

  /**
   * @return the creation time as a UTC date String
   */
  public String getCreatedUTCString()
  {
    // A new SimpleDateFormat is made per call because that class is not thread-safe. Example: a
    // created value of 0 formats as 1970-01-01T00:00:00.000+0000, with the Z pattern giving +0000
    // for UTC.
    SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" );
    dateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
    return dateFormat.format( getCreated() );
  }

  public String getLastModifiedUTCString()
  {
    // Same pattern and zone as getCreatedUTCString, and getLastModified's 0 fallback likewise
    // formats as the epoch.
    SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" );
    dateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
    return dateFormat.format( getLastModified() );
  }

  public void setIncomingRelayState( final String relayState )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        // Incoming and outgoing relay states are separate columns, each set on its own and never
        // copied into the other.
        ao.setIncomingRelayState( Utils.nullForEmpty( relayState ) );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  @Override
  public String getIncomingRelayState()
  {
    try
    {
      return getAo().getIncomingRelayState();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return ERRORMSG;
    }
  }

  public void setOutgoingRelayState( final String relayState )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        ao.setOutgoingRelayState( Utils.nullForEmpty( relayState ) );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  public String getOutgoingRelayState()
  {
    try
    {
      return getAo().getOutgoingRelayState();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return ERRORMSG;
    }
  }

  public void setSamlRequestId( final String requestId )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        // Capped at STRING_LENGTH before storing, the same way as userId.
        ao.setSamlRequestId( Utils.nullForEmpty( Utils.truncate( requestId, STRING_LENGTH ) ) );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  public String getSamlRequestId()
  {
    try
    {
      return getAo().getSamlRequestId();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return ERRORMSG;
    }
  }

  public void setSamlLogoutRequestId( final String logoutRequestId )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        // Logout request ids get the same STRING_LENGTH cap as login request ids but are stored in
        // their own column.
        ao.setSamlLogoutRequestId( Utils.nullForEmpty( Utils.truncate( logoutRequestId, STRING_LENGTH ) ) );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  public String getSamlLogoutRequestId()
  {
    try
    {
      return getAo().getSamlLogoutRequestId();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return ERRORMSG;
    }
  }

  // The protocol is stored as the enum; the getter answers its stored name as
  // ProtocolType.stringFromType gives it, so a tracker whose protocol was never set answers "NONE".
  @Override
  public void setProtocolType( final ProtocolType protocolType )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        // A null argument is stored as ProtocolType.NONE, so this setter never writes null to the
        // column.
        ao.setProtocolType( protocolType == null ? ProtocolType.NONE : protocolType );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  @Override
  public String getProtocolType()
  {
    try
    {
      // The stored enum is turned into text by ProtocolType.stringFromType, so this getter returns
      // a String while the setter takes a ProtocolType.
      return ProtocolType.stringFromType( getAo().getProtocolType() );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return null;
    }
  }

  @Override
  public void setClientId( final String clientId )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        ao.setClientId( Utils.nullForEmpty( clientId ) );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  @Override
  public String getClientId()
  {
    try
    {
      return getAo().getClientId();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      // Null rather than the error text, so a failed read is never taken for a stored client id,
      // nonce, code verifier or token.
      return null;
    }
  }

  @Override
  public void setNonce( final String nonce )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        ao.setNonce( Utils.nullForEmpty( nonce ) );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  @Override
  public String getNonce()
  {
    try
    {
      return getAo().getNonce();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return null;
    }
  }

  @Override
  public void setCodeVerifier( final String codeVerifier )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        ao.setCodeVerifier( Utils.nullForEmpty( codeVerifier ) );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  @Override
  public String getCodeVerifier()
  {
    try
    {
      return getAo().getCodeVerifier();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return null;
    }
  }

  @Override
  public void setIdToken( final String idToken )
  {
    try
    {
      activeObjects.executeInTransaction( () ->
      {
        AoAuthenticationTracker ao = getAo();
        // The token goes through nullForEmpty but not through truncate, so unlike userId it is
        // stored at full length.
        ao.setIdToken( Utils.nullForEmpty( idToken ) );
        save( ao );
        return null;
      } );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
    }
  }

  @Override
  public String getIdToken()
  {
    try
    {
      return getAo().getIdToken();
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( ERRORMSG, e );
      return null;
    }
  }

  public void addListener( final SAMLAuthenticationTrackerListener listener )
  {
    logger.warn( "addListener is not implemented here!" );
  }

  @Override
  public String toString()
  {
    // Identifies the proxy by id only and reads nothing from the row, so it stays usable in log
    // messages after the row is gone.
    return "AuthenticationTrackerActiveObjectsProxy trackerid: " + trackerId;
  }

  private AoAuthenticationTracker getAo()
  {
    // Looks the row up by primary key on every call, so each accessor sees the row's current data
    // instead of a copy held by the proxy.
    AoAuthenticationTracker ao = activeObjects.get( AoAuthenticationTracker.class, trackerId );
    if ( ao == null )
    {
      // A null result, for a deleted or never-created row, becomes IllegalStateException. The
      // callers' catch blocks then treat it like any other failure.
      throw new IllegalStateException( "Tracker with id " + trackerId + " is no longer available" );
    }
    return ao;
  }

  private void save( final AoAuthenticationTracker aoTracker )
  {
    // Every write path calls this, so lastModified moves forward on each stored change, even one
    // that stores a value already present. The stamp is the wall clock in milliseconds.
    aoTracker.setLastModified( new Date().getTime() );
    aoTracker.save();
  }

  public String toJsonString()
  {
    try
    {
      // Serialization errors end in AoProxyRuntimeException in both modes. The catching-mode
      // branch only adds a message to it.
      return objectMapper.writer().writeValueAsString( this );
    }
    catch ( IOException e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      throw new AoProxyRuntimeException( "Creating JSON failed", e );
    }
  }

  public JsonNode toJsonNode()
  {
    // Goes through the same Jackson-visible getters as toJsonString but builds a tree, and its
    // failures are not mapped to AoProxyRuntimeException here.
    return objectMapper.valueToTree( this );
  }

  @Override
  public boolean equals( final Object other )
  {
    // Two proxies are equal when they stand for the same stored row, that is the same tracker id;
    // any other tracker is not equal to this one.
    if ( !( other instanceof AuthenticationTrackerActiveObjectsProxy ) )
    {
      return false;
    }
    return this == other || trackerId.equals( ( (AuthenticationTrackerActiveObjectsProxy) other ).trackerId );
  }

  @Override
  public int hashCode()
  {
    // Derived from the tracker id like equals, so it stays the same while the stored fields change.
    return trackerId.hashCode();
  }

  private <T> T loadFromJson( @Nullable final String jsonString, final Class<T> clazz )
  {
    // Class-based overload: clazz is non-null here, so the third argument is never consulted.
    return loadFromJson( jsonString, clazz, null );
  }

  private <T> T loadFromJson( @Nullable final String jsonString, final TypeReference<?> typeReference )
  {
    // TypeReference overload for generic targets such as the transformer-result map. clazz is
    // passed as null so the TypeReference branch runs.
    return loadFromJson( jsonString, null, typeReference );
  }

  @SuppressWarnings( "unchecked" )
  private <T> T loadFromJson(
      @Nullable final String jsonString,
      final Class<T> clazz,
      @Nullable final TypeReference<?> typeReference )
  {
    try
    {
      // Null and empty input both mean nothing is stored and give null, with no parse attempt.
      if ( jsonString == null || jsonString.isEmpty() )
      {
        return null;
      }
      // A non-null clazz takes precedence over typeReference.
      if ( clazz != null )
      {
        return objectMapper.readValue( jsonString, clazz );
      }
      // Unchecked cast: the caller's T has to match what typeReference describes, and a mismatch
      // only surfaces where the caller uses the result.
      return (T) objectMapper.readValue( jsonString, typeReference );
    }
    catch ( Exception e )
    {
      if ( !repository.isCatchExceptions() )
      {
        throw new AoProxyRuntimeException( e );
      }
      logger.error( "Parsing json String failed, returning null", e );
      return null;
    }
  }


  // Unchecked wrapper that lets Jackson's checked exceptions and failures inside transaction
  // callbacks leave methods whose interface declares no throws clause.
  public static class AoProxyRuntimeException extends RuntimeException
  {

    public AoProxyRuntimeException( final String message, final Throwable cause )
    {
      super( message, cause );
    }

    public AoProxyRuntimeException( final Throwable cause )
    {
      super( cause );
    }
  }

}
