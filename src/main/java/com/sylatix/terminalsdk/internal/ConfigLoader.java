/*
 * Builds the capture configuration from an optional resource. When the resource exists, its JSON
 * is parsed, the object under the ADDITIONAL_INFO key is taken, and the resource is released;
 * otherwise a default CaptureConfig is used. Either way initialize runs last, so the returned
 * config has its tags and APDU values parsed. Gson I/O and syntax errors are logged and turned
 * into checked exceptions X0132 and X0133.
 */
package com.sylatix.terminalsdk.internal;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.listeners.ResourceProvider;

public class ConfigLoader extends ResourceModule {

	final class ConfigWrapper
	{
		private CaptureConfig ADDITIONAL_INFO;
	}

	/** JSON-loaded capture config. */
	private CaptureConfig captureConfig;

	private ConfigLoader( ResourceProvider rp ) throws LibraryCheckedException
	{
		super( rp );
		// process the config file if present
		if ( hasResource( ConfigKeys.CAPTURE_CONFIG ) )
		{
			try
			{
				final Gson gson = new Gson();
				final String configString = readResource( ConfigKeys.CAPTURE_CONFIG );
				final ConfigWrapper wrapper = gson.fromJson( configString, ConfigWrapper.class );
				this.captureConfig = wrapper.ADDITIONAL_INFO;
				// Release happens only after a successful read and parse; on a Gson error the
				// exception leaves before this line.
				releaseResource( ConfigKeys.CAPTURE_CONFIG );
			}
			catch ( final JsonIOException e )
			{
				log( e.getMessage() );
				throw new LibraryCheckedException( ExceptionCode.X0132 );
			}
			catch ( final JsonSyntaxException e )
			{
				log( e.getMessage() );
				throw new LibraryCheckedException( ExceptionCode.X0133 );
			}
		}
		else
		{
			this.captureConfig = new CaptureConfig();
		}
		this.captureConfig.initialize();
	}

	public static CaptureConfig load( ResourceProvider rp ) throws LibraryCheckedException
	{
		return new ConfigLoader( rp ).captureConfig;
	}

	/** Passes the message to a static method resolved by reflection. */
	private static void log( String message )
	{
		try
		{
			( (Class<?>) ClassLookup.resolve( 6642, '\0', 38 ) ).getMethod( "d", String.class ).invoke( null, new Object[] { message } );
		}
		catch ( Throwable t )
		{
			Throwable cause = t.getCause();
			// Unwraps the reflection wrapper so the logger's own exception propagates, rethrown
			// unchecked through rethrow.
			throw rethrow( cause != null ? cause : t );
		}
	}

	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
	{
		throw (T) thrown;
	}

}
