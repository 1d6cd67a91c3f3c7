// Stand-in for the rich link preview library: receives a page's preview, or the failure.
package io.github.ponnamkarthik.richlinkpreview;

public interface ResponseListener {

    void onData(MetaData metaData);

    void onError(Exception e);
}
