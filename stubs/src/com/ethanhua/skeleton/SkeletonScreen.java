// Stand-in for the skeleton placeholder library: a shown placeholder that can be taken away.
package com.ethanhua.skeleton;

public interface SkeletonScreen {

    void hide();
}
