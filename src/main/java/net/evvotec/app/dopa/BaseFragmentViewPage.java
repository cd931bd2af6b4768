package net.evvotec.app.dopa;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

import com.androidquery.util.XmlDom;

import org.xml.sax.SAXException;

/**
 * A page of a pager built from one XML item. Subclasses read the item in parseXmlContent and fill
 * their view in assignLayoutContent; this base calls both, once the item and the view exist.
 */
public class BaseFragmentViewPage extends Fragment implements View.OnClickListener {

    private static final String EXTRA_XML_CONTENT = "xml_content";

    protected XmlDom mXmlContent = null;

    public BaseFragmentViewPage() {
        // Required empty public constructor
    }

    public static BaseFragmentViewPage newInstance(XmlDom xml) {
        BaseFragmentViewPage fragment = new BaseFragmentViewPage();
        fragment.mXmlContent = xml;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A page the pager re-creates comes back through the empty constructor
        if (mXmlContent == null && savedInstanceState != null && savedInstanceState.getString(EXTRA_XML_CONTENT) != null) {
            try {
                mXmlContent = new XmlDom(savedInstanceState.getString(EXTRA_XML_CONTENT));
            } catch (SAXException e) {}
        }

        parseXmlContent(mXmlContent);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        assignLayoutContent();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mXmlContent != null)
            outState.putString(EXTRA_XML_CONTENT, mXmlContent.toString());
    }

    public void parseXmlContent(XmlDom xml) {
    }

    public void assignLayoutContent() {
    }

    @Override
    public void onClick(View v) {
    }
}
