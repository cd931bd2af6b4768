/*
 * Shows one date page of a channel's schedule: a date heading and a list of that day's programmes.
 * Tapping a row builds an EpisodeHolder and asks the host activity to open the programme's info.
 * The parent pager adapter creates pages with newInstance and refreshes live ones with UpdateData,
 * and both paths end in assignLayoutContent. Because the data is set through fields rather than
 * arguments, it is written to the bundle as XML strings and parsed back in onCreate.
 */
package net.evvotec.app.dopa;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.XmlDom;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.evvotec.app.dopa.adapter.TVGuideEpgAdapter;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.Utils;

import org.xml.sax.SAXException;

/////////////////////////////////////////////////////////////
//
//      FRAGMENT PAGE TYPE ITEM
//
/////////////////////////////////////////////////////////////

public class TVGuideTabFragmentViewPage extends Fragment
        implements AdapterView.OnItemClickListener {

    ///////////////////////////////////////
    //  DATA
    private int mPosition = 0;
    /**
     * True only on the page for today; it makes the list jump to the programme now airing.
     */
    private boolean isCurrentDate = false;
    private String mTitle = null;
    private List<XmlDom> mListXmlContent = null;
    private XmlDom mXmlChannel = null;
    private OnFragmentInteractionListener mListener;

    ///////////////////////////////////////
    //  UI
    private TextView mViewTitle;
    private ListView mListViewEpg;
    private TVGuideEpgAdapter mEpgAdapter;

    public static TVGuideTabFragmentViewPage newInstance(
            int position, String title, XmlDom xmlChannel, List<XmlDom> listXmlContent, boolean isCurrentDate){
        TVGuideTabFragmentViewPage item = new TVGuideTabFragmentViewPage();
        // The fields are set directly on the new instance. They survive recreation only through
        // onSaveInstanceState.
        item.mPosition = position;
        item.mTitle = title;
        item.mXmlChannel = xmlChannel;
        item.mListXmlContent = listXmlContent;
        item.isCurrentDate = isCurrentDate;
        return item;
    }

    //////////////////////////////////////////////
    //	Fragment's Lifecircle Stages

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated through the empty constructor, the page takes back what it was given.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt("position");
            mTitle = savedInstanceState.getString("title");
            isCurrentDate = savedInstanceState.getBoolean("current_date");
            try {
                // A parse error is printed and leaves whatever was restored before it.
                mXmlChannel = new XmlDom(savedInstanceState.getString("xml_channel"));
                mListXmlContent = new ArrayList<>();
                for (String xml : savedInstanceState.getStringArrayList("xml_content"))
                    mListXmlContent.add(new XmlDom(xml));
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", mPosition);
        outState.putString("title", mTitle);
        outState.putBoolean("current_date", isCurrentDate);
        // mXmlChannel must be non-null here, or toString throws.
        outState.putString("xml_channel", mXmlChannel.toString());
        ArrayList<String> list = new ArrayList<>();
        for (XmlDom xml : mListXmlContent)
            list.add(xml.toString());
        outState.putStringArrayList("xml_content", list);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tvguide_page_item, container, false);
        mViewTitle = (TextView)view.findViewById(R.id.textTitle);
        mListViewEpg = (ListView)view.findViewById(R.id.list_item);
        mEpgAdapter = new TVGuideEpgAdapter(getActivity());
        mViewTitle.setTypeface(MyApplication.FONT_KANDA_MODERN_EXTRA);
        mListViewEpg.setAdapter(mEpgAdapter);
        mListViewEpg.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Filling the views needs the widgets created in onCreateView.
        assignLayoutContent();
    }

    //////////////////////////////////////////////
    //  Global UI Action Listener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // View touch action
        if( parent.getId() == R.id.list_item ) {
            if( mListener != null ) {
                // Each row's tag holds the episode XML. If it has no programname, the name element
                // is used instead.
                XmlDom xmlItem = (XmlDom)view.getTag();
                String sName = xmlItem.text("programname");
                if( sName == null )
                    sName = xmlItem.text("name");
                // channelid and programid must be numeric, or parseInt throws.
                EpisodeHolder program = new EpisodeHolder(
                        mXmlChannel.text("refid"), Integer.parseInt(mXmlChannel.text("channelid")),
                        Integer.parseInt(xmlItem.text("programid")), xmlItem.text("episodeid"),
                        Utils.trim(sName),
                        xmlItem.text("streamingurl")
                );
                mListener.startProgramInfoActivity(program);
            }
        }
    }

    //////////////////////////////////////////////
    //  Additional method

    public void assignLayoutContent() {
        // " 00:00:00" is appended so the date title can be formatted as a full date-time.
        mViewTitle.setText(Utils.formatFullThaiDateBE(mTitle + " 00:00:00"));
        mEpgAdapter.setList(mListXmlContent,
                mXmlChannel.text("name"),
                Integer.parseInt(mXmlChannel.text("channelid")),
                mXmlChannel.text("refid"),
                mXmlChannel.text("imagepath"));
        // Finds the first programme whose start is before now and whose stop is after now, both
        // strictly. If none matches, the list stays at row 0.
        if( isCurrentDate ) {
            int select_index = 0;
            Date cdate = new Date();
            XmlDom item;
            Date dtStart, dtStop;
            for (int i = 0, size = mListXmlContent.size(); i < size; i++){
                item = mListXmlContent.get(i);
                dtStart = Utils.parseStdDateTime(item.text("dtmstart"));
                dtStop = Utils.parseStdDateTime(item.text("dtmstop"));
                if( cdate.after(dtStart) && cdate.before(dtStop) ) {
                    select_index = i;
                    break;
                }
            }
            mListViewEpg.setSelection(select_index);
        }
    }

    public int getPosition() { return mPosition; }

    /**
     * Called by the parent adapter's getItemPosition. It needs the views from onCreateView,
     * because assignLayoutContent writes to them.
     */
    public void UpdateData(String title, XmlDom xmlChannel, List<XmlDom> listXmlContent, boolean isCurrentDate) {
        mTitle = title;
        mXmlChannel = xmlChannel;
        mListXmlContent = listXmlContent;
        this.isCurrentDate = isCurrentDate;
        assignLayoutContent();
    }
}
