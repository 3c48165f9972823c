package com.mivorio.dev571588.app662278;

import android.os.AsyncTask;

/**
 * A screen's pending track-info lookup, which its progress dialog and onDestroy cancel: a live
 * stream's status (LoadListener) or a track's tags (AssetInfoTask, StreamInfoTask). A cancelled
 * lookup calls back nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
