/*
 * Abstract base for screens that shows a layout and sends navigation codes to an EventSink
 * controller, tagging each one with the screen's id. The constructor can inflate a layout, and
 * errors go to an optional ErrorLog. Subclasses supply data binding, loading state, change
 * tracking and task cancellation. Both setController and setScreenId must be called before any
 * send, because sendToHost calls the controller directly. handleCheckResult reads a Boolean from
 * an EventInfo item and has the host activity take either the success or the error path.
 */
package screen;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import app.core2.BaseSplashActivity;
import app.core2.LifecycleListener;
import app.core2.ZenlaroClientProxy;
import app.error.ProtocolException;
import app.events2.ChangeTracker;
import app.events3.ControllerEvent;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.events3.EventSink;
import app.events3.ResultCallback2;
import app.sidebar.SidebarListener;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.Size2;
import event.EventInfo;

public abstract class BaseScreen implements KeyHandler, LifecycleListener
{
	protected EventSink controller;
	protected final ErrorLog callback;
	/**
	 * Tags every event sent to the controller and stays 0 until setScreenId is called.
	 */
	private int screenId;

	protected final int layoutId;
	protected View view;
	protected SidebarListener dataSource;

	public BaseScreen( int layoutId, EventOptions host,
	                   ErrorLog callback, SidebarListener dataSource )
	{
		this.layoutId = layoutId;

		// The host's client is requested here but not kept.
		host.getClient();

		this.callback = callback;

		this.dataSource = dataSource;


		// Load the layout of the given resource ID
		if( layoutId != -1 )
		{
			view = ZenlaroClientProxy.getInstance().getLayoutInflater().inflate( layoutId, null );
		}
	}

	public abstract void bindData( Size2 data );

	public abstract void setLoading( boolean isLoading );

	protected void handleCheckResult( EventInfo info )
	{
		try
		{
			// Item 2 must be a Boolean; a null item or a different type throws here, the empty
			// catch swallows it, and the method falls through to the error path, as does a null
			// info.
			final boolean success = info != null && (Boolean) info.getItem( 2 );

			if( success )
			{
				navigateToSuccess();
				return;
			}
		}
		catch( Exception e )
		{
		}

		navigateToError();
	}

	protected void navigateToError()
	{
		final ZenlaroClientProxy client = ZenlaroClientProxy.getInstance();
		final BaseSplashActivity hostActivity = client.getHostActivity();

		// The error path passes 32 to the host activity's onSplashTimeout; navigateToSuccess
		// passes 16.
		hostActivity.onSplashTimeout( 32 );
	}

	protected void navigateToSuccess()
	{
		final ZenlaroClientProxy client = ZenlaroClientProxy.getInstance();
		final BaseSplashActivity hostActivity = client.getHostActivity();

		hostActivity.onSplashTimeout( 16 );
	}

	/**
	 * Throws for a data object this screen can't bind, naming its class.
	 */
	protected final void failInvalidData( Object data )
	{
		String value = "null";

		if( data != null )
		{
			value = data.getClass().getName();
		}

		// The cause's message is the class name, for example "java.lang.String", or "null".
		throw new RuntimeException( "Invalid Screen Data", new Exception( value ) );
	}

	protected abstract void handleData( EventInfo data );

	protected ControllerEvent createMessage()
	{
		return null;
	}

	public void sendNext()
	{
		// Code 240 means next and 241 means back; the message comes from createMessage, which
		// returns null unless a subclass overrides it.
		sendToHost( 240, createMessage() );
	}

	public void sendBack()
	{
		sendToHost( 241, createMessage() );
	}

	void setController( EventSink controller )
	{
		this.controller = controller;
	}

	@Override
	public boolean onKeyDown( int key, KeyEvent keyEvent )
	{
		switch( key )
		{
			case KeyEvent.KEYCODE_BACK:
				// The back key is consumed and sends a bare 241 with no message, unlike sendBack.
				sendCode( 241 );
				return true;

			default:
				return false;
		}
	}

	public void setScreenId( int screenId )
	{
		this.screenId = screenId;
	}


	@SuppressWarnings("unchecked")
	protected <T extends View> T findView( int id, Class<T> clazz )
	{
		View retVal = view.findViewById( id );

		if( retVal == null )
		{
			throw new RuntimeException( "Can't find View with ID " + id );
		}
		else if( !clazz.isAssignableFrom( retVal.getClass() ) )
		{
			throw new RuntimeException( "The Type of the given Id isn't a " + clazz.getName() );
		}
		else
		{
			return (T) retVal;
		}
	}

	protected final void sendCode( int code )
	{
		sendToHost( code, null );
	}

	protected final void sendToHost( int code, ControllerEvent message )
	{
		// Throws NullPointerException if setController has not run yet.
		controller.handleEvent( screenId, code, message );
	}

	protected Context getContext()
	{
		return ZenlaroClientProxy.getInstance().getBaseContext();
	}

	protected View getView()
	{
		return view;
	}

	protected final void reportError( Exception e )
	{
		// The exception is wrapped with code 0.
		reportEvent( new ProtocolException( ( short ) 0, e ) );
	}

	protected final void reportEvent( ProtocolException pe )
	{
		// With no callback the event is dropped without notice.
		if( callback != null )
		{
			callback.handleException( pe );
		}
	}

	public abstract boolean hasChanges();

	protected final void prepareInput()
	{
		KeyboardHelper.hideCurrentKeyboard();
	}

	protected boolean isSuccessful( EventInfo data )
	{
		try
		{
			if( data != null )
			{
				// Only a Boolean true in item 0 counts; false, a null item or a failed cast gives
				// false.
				if( (Boolean) data.getItem( 0 ) )
				{
					return true;
				}
			}

		}
		catch( Exception e )
		{
		}

		return false;
	}

	@Override
	public boolean onKeyUp( int key, KeyEvent keyEvent )
	{
		return false;
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void onPause()
	{
	}

	protected abstract void handleEvent( ChangeTracker changeData, ResultCallback2 callback );

	protected abstract void cancelTasks();
}
