/*
 * Gives access to the app's services: the transfer session and HTTP channel, codecs, stores,
 * profile, license, analytics and map state. It also has lifecycle calls (start, stop, shutdown,
 * reset), an app launcher, a result finisher and an error reporter. Each getter's return type, not
 * its name, states what it hands back.
 */
package services;

import transfer.TransferSession;

import app.synevel.ErrorRecord;

import app.quiz.listener.QuizListener;

import app.signal.ValueHandler;

import app.store3.FieldTable;

import app.store3.Profile;

import app.store4.CachedRecordStore;

import app.transport.ConfigStore;

import app.transport.TransportDriver;

import app.license.Archive;

import app.license.LicenseInfo;

import app.events.TextListener;

import app.store2.TableSource;

import app.text2.TextCodec;

import codec.Codec;

import callbacks2.AnalyticsTracker;

import callbacks2.EventCallback;

import app.map.MapState;

import storage2.FileSpi;

import settings.StorageSettings;

import tiles2.TileFetcher;

import app.transfer.FileTransfer;

import transfer.TransferChannel;

/**
 * Central access point for app services.
 */
public interface ServiceLocator {

    TransferSession getSession();

    TransferChannel getHttpConnection();

    Codec getImageConverter();

    TextCodec getLocalizer();

    /**
     * Fully qualified because this Codec type differs from the codec.Codec returned by
     * getImageConverter.
     */
    app.codec2.Codec getCompressionCodec();

    FieldTable getOptionsStore();

    TableSource getGpsModule();

    FileSpi getFileSpi();

    TextListener getFontProvider();

    LicenseInfo getDeviceInfo();

    EventCallback getEventCallback();

    QuizListener getQuizListener();

    ValueHandler getUpgradeProvider();

    ConfigStore getConfigStore();

    Archive getRingerState();

    AnalyticsTracker getTracker();

    FileTransfer getFileLogger();

    CachedRecordStore getRecordStore();

    Profile getProfile();

    boolean launchApp(String packageName);

    StorageSettings getNetworkInfo();

    TransportDriver getTransportDriver();

    /**
     * Returns a TileFetcher from the tiles2 package.
     */
    TileFetcher getBarcodeRenderer();

    MapState getMapState();

    void finishWithResult(int resultCode);

    void start();

    void stop();

    void shutdown();

    /**
     * Takes both an outer and an inner throwable together with an ErrorRecord.
     */
    void reportError(Throwable outer, Throwable inner, ErrorRecord record);

    void reset();

}
