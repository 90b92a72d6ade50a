package screen;

import com.zenlaro.client.android.app.demo.R;

import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.sidebar.SidebarListener;
import app.ui.helpers.Size2;
import event.EventInfo;

/**
 * Maps screen ids to BaseScreen subclasses, all sharing the host, viewFactory and the current
 * callback.
 */
public class ScreenFactory
{
	protected final EventOptions host;
	protected final app.screen2.ScreenFactory viewFactory;
	protected byte variant = 0;
	protected ErrorLog callback;

	public ScreenFactory( EventOptions host, app.screen2.ScreenFactory viewFactory )
	{
		this.viewFactory = viewFactory;
		this.host = host;

		// The host's client is requested here but not kept.
		host.getClient();

		variant = 0;
	}

	/**
	 * data is not used. callback is null unless setCallback ran first, which
	 * BaseScreen.reportEvent tolerates.
	 */
	protected BaseScreen selectScreen( int id, EventInfo data, Size2 sizeHint, SidebarListener dataSource )
	{
		BaseScreen retVal = null;

		switch( id )
		{
			case 1:
				retVal = new MainMenuCategoryScreen( sizeHint, host,
						callback, dataSource );
				break;

			case 10:
				// Only variant 2 selects the grid layout for id 10. Every other value gets the
				// linear one.
				if( variant == 2 )
				{
					retVal = new SynevelComplexGridScreen( sizeHint, R.layout.synevel_screen, host,
							callback, viewFactory, dataSource );
				}
				else
				{
					retVal = new SynevelComplexLinearScreen( sizeHint, R.layout.synevel_screen, host,
							callback, viewFactory, dataSource );
				}
				break;

			case 21:
				// the validation state's form context (result code 21)
				retVal = new ProgressDialogScreen( host, callback );
				break;

			case 9999:
				// the state machine's error report (code 9999)
				retVal = new ErrorScreen( host, callback );
				break;

			case 4:
				// the running sync (ControllerStateSync, a Reader2; cancel sends 242)
				retVal = new SyncProgressScreen( host, callback );
				break;

			case 5:
				// the sync summary (ControllerStateSyncDone, an ExtendedSource; OK sends 240)
				retVal = new SyncScreen( host, callback );
				break;

			case 6:
				retVal = new InfoScreen( host, callback, dataSource );
				break;

			case 7:
				retVal = new OptionScreen( host, callback, dataSource );
				break;

			default:
				// Unknown ids fall back to the simple synevel screen, so this never returns null.
				retVal = new SynevelSimpleScreen( sizeHint, R.layout.synevel_screen, host,
						callback, viewFactory, dataSource );

		}

		return retVal;
	}


	public BaseScreen createScreen( int category, EventInfo screenData, Size2 sizeHint, SidebarListener listener )
	{
		return selectScreen( category, screenData, sizeHint, listener );
	}

	public app.screen2.ScreenFactory getViewFactory()
	{
		return viewFactory;
	}

	public void setVariant( byte variant )
	{
		this.variant = variant;
	}

	public void setCallback( ErrorLog callback )
	{
		this.callback = callback;
	}


}
