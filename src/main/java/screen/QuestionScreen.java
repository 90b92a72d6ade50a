package screen;

import android.view.KeyEvent;
import android.view.View;

import java.util.LinkedList;

import app.error.ProtocolException;
import app.events2.ClickData;
import app.events2.FocusChangeData;
import app.events2.ScreenValueChangeData;
import app.events2.StateChangeData;
import app.state.ScreenBase;
import app.events2.TextValueData;
import app.events3.ControllerEvent;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.events3.ObjectHolder;
import app.codes.ByteCodeSets;
import app.form4.AnswerRecord;
import app.form4.FormItem;
import app.form4.FormViewOptions;
import app.screen2.FallbackScreenView;
import app.screen2.ScreenFactory;
import app.selection.Selection2;
import app.signature.CancelableTask;
import app.ui.action.SignatureCallback;
import app.navigation.NavigationListener;
import app.sidebar.SidebarListener;
import app.ui.header.ScreenHost;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;
import event.EventInfo;
import event.HotkeyEventData;

/**
 * Sends value, text, state and focus events to the host one at a time, holding later ones in
 * messageQueue.
 */
public abstract class QuestionScreen extends BaseScreen implements KeyHandler, SignatureCallback, ScreenHandler, NavigationListener
{
	protected final ScreenFactory viewFactory;
	protected LinkedList<Object> messageQueue;
	private boolean headSent = false;
	protected boolean busy = false, backPending = false;
	protected ScreenHost timerTask;
	protected CancelableTask pollTask;
	protected HeaderBar headerBar;
	protected FooterBar footerBar;

	public QuestionScreen( int layoutId, EventOptions host,
	                       ErrorLog callback, ScreenFactory viewFactory, SidebarListener dataSource )
	{
		super( layoutId, host, callback, dataSource );
		this.messageQueue = new LinkedList<>();
		this.viewFactory = viewFactory;
	}

	private void sendQueued( Object queueItem )
	{
		Integer code = messageCode( queueItem );

		if( code != null )
		{
			headSent = true;
			sendToHost( code, new ObjectHolder( queueItem ) );
		}
	}

	private Integer messageCode( Object obj )
	{
		if( obj == null ) return null;
		// Value and focus changes share code 244, the same code onUpdate sends clicks with.
		if( obj instanceof ScreenValueChangeData ) return 244;
		if( obj instanceof FocusChangeData ) return 244;
		if( obj instanceof TextValueData ) return 235;
		if( obj instanceof StateChangeData ) return 236;
		return null;
	}

	private boolean isQueueable( Object event )
	{
		// The event must be one of the following types:
		// - ScreenValueChangeData
		// - TextValueData
		// - StateChangeData
		// - FocusChangeData
		return event != null && ( event instanceof ScreenValueChangeData
				|| event instanceof TextValueData || event instanceof StateChangeData
				|| event instanceof FocusChangeData );
	}

	@Override
	public void onAction( ScreenValueChangeData action )
	{
		enqueueMessage( action );
	}

	@Override
	public void onRequest( TextValueData request )
	{
		enqueueMessage( request );
	}

	@Override
	public void onResult( Object result, int flags )
	{
		// Results go out as "next" and set busy, so the next queueable event is dropped.
		sendMessage( new ObjectHolder( result ), true );
	}

	@Override
	public void onUpdate( ClickData update )
	{
		sendToHost( 244, new ObjectHolder( update ) );
	}

	/**
	 * The queue head is the message in flight. Removing it sends the following one, so call this
	 * once per host reply. A head that was held back unsent is sent instead of removed. An empty
	 * queue does nothing.
	 */
	protected void dequeueMessage()
	{
		if( messageQueue.size() > 0 )
		{
			if( !headSent )
			{
				sendQueued( messageQueue.get( 0 ) );
				return;
			}

			messageQueue.remove( 0 );
			headSent = false;

			if( messageQueue.size() > 0 )
			{
				sendQueued( messageQueue.get( 0 ) );
			}
		}
	}

	protected void enqueueMessage( Object message )
	{
		// While busy, or for a non-queueable message, the message is dropped and busy is cleared.
		// So only the first event after sendMessage or disableResults is lost.
		if( !busy && isQueueable( message ) )
		{
			messageQueue.addLast( message );

			if( messageQueue.size() == 1 )
			{
				// Only a message arriving at an empty queue is sent at once, and only if the
				// controller isn't waiting. Otherwise it stays queued until dequeueMessage.
				if( !controller.isWaiting() )
				{
					sendQueued( message );
				}
			}
		}
		else
		{
			busy = false;
		}
	}

	protected void sendCancel( HotkeyEventData event )
	{
		sendToHost( 243, new ObjectHolder( event ) );
	}

	/**
	 * Hides the keyboard, stops further events from being queued and sends the data
	 * with the next or back code.
	 *
	 * @param passData The data sent to the host.
	 * @param control  {@code true} to send it as next, {@code false} as back.
	 */
	protected void sendMessage( ControllerEvent passData, boolean control )
	{
		prepareInput();

		try
		{
			// Set before sending so events raised by the send are not queued. It stays true even
			// if the send throws.
			busy = true;

			if( control )
				sendToHost( 240, passData );
			else
				sendToHost( 241, passData );
		}
		catch( Exception e )
		{
			reportError( e );
		}
	}

	@Override
	public void onSubmit( FocusChangeData data )
	{
		enqueueMessage( data );
	}

	protected void reportUnsupportedQuestion( View view, FormViewOptions option )
	{
		if( view != null )
		{
			// Only the fallback view is reported. Its message takes the question type from
			// getRowHeight and the synevel id from the screen model's synevel.
			if( view instanceof FallbackScreenView )
			{
				short code = 293;

				String message =
						"Encountered question type: " +
								option.getRowHeight() +
								" in SynevelID: " +
								((ScreenBase) option).getSynevelId() +
								", which is not supported by this client";

				ProtocolException pe = new ProtocolException( code, message, (byte) 3 );

				reportEvent( pe );
			}
		}
	}

	public void disableResults()
	{
		busy = true;
	}

	/**
	 * Navigates to the error screen when the given data holds a question type that fails the code checks,
	 * or when a non-root selection reports item 6 as false.
	 *
	 * @param passData The screen data to check.
	 */
	protected void handleScreenData( EventInfo passData )
	{
		if( passData == null )
			return;

		/* a root selection checks each of its leaves,	*/
		/* any other selection checks its item 6			*/
		if( passData instanceof Selection2 )
		{
			final Selection2 selection = (Selection2) passData;

			if( selection.isRoot() )
			{
				final FormViewOptions[] leaves = selection.getLeaves();

				for( FormViewOptions leaf : leaves )
				{
					final byte leafType = leaf.getRowHeight();

					// A leaf fails when its type is a set code but not a mark code.
					if( ByteCodeSets.isSetCode( leafType ) && !ByteCodeSets.isMarkCode( leafType ) )
					{
						navigateToError();
						// Stops at the first failing leaf, so the error screen is opened at most
						// once.
						break;
					}
				}
			}
			else
			{
				// A null item 6 throws here, because nothing catches the unboxing.
				boolean isValid = (Boolean) passData.getItem( 6 );

				if( !isValid )
				{
					navigateToError();
				}
			}
		}
		else if( passData instanceof FormViewOptions )
		{
			final FormViewOptions leaf = (FormViewOptions) passData;
			final byte leafType = leaf.getRowHeight();

			if( ByteCodeSets.isSetCode( leafType ) && !ByteCodeSets.isMarkCode( leafType ) )
			{
				navigateToError();
			}
		}
	}

	public void sendBackFromPage()
	{
		sendToHost( 241, null );
	}

	public void sendNextFromPage()
	{
		sendToHost( 240, createMessage() );
	}

	@Override
	public void sendBack()
	{
		// Unlike BaseScreen.sendBack, no message is sent with back.
		sendToHost( 241, null );
	}

	@Override
	public void sendNext()
	{
		sendToHost( 240, createMessage() );
	}

	public void onRowChanged( FormItem caller )
	{
		// Only heights 240 and 244 act: 240 sends a result as next, 244 queues a value change.
		// Others are ignored.
		switch( caller.getHeight() )
		{
			case 240:

				// The index is passed as flags, which onResult does not use.
				onResult( new AnswerRecord( caller.getGroupPos(), caller.getText(), caller.getLabel() ), caller.getIndex() );

				break;

			case 244:

				onAction( new ScreenValueChangeData( caller.getIndex(), caller.getStyle(),
						new AnswerRecord( caller.getGroupPos(), caller.getText(), caller.getLabel() )
				) );

				break;
		}
	}

	@Override
	public boolean onKeyDown( int key, KeyEvent keyEvent )
	{
		switch( key )
		{
			case KeyEvent.KEYCODE_BACK:

				// Back is always consumed, but only acted on while backPending is set.
				if( backPending )
					sendBack();

				return true;

			default:

				return false;
		}
	}

	@Override
	public void onStateChanged( StateChangeData stateData )
	{
		enqueueMessage( stateData );
	}

	@Override
	protected void cancelTasks()
	{
		if( timerTask != null )
			timerTask.resetScreen();

		if( pollTask != null )
			pollTask.cancel();
	}

	@Override
	protected abstract ControllerEvent createMessage();

	@Override
	public void onResume()
	{
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void clearState()
	{
	}
}
