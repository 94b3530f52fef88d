/*
 * Shows the legal notice page: loadContent sets the headline and fills the page's text view with a
 * fixed HTML text rendered through AppUtils.fromHtml. Nothing is kept or downloaded, so
 * refreshContent and prepareResume have nothing to reset or detach.
 */
package de.norlemex.blockhaus.fragments;

import android.widget.TextView;

import app.core.AppUtils;
import app.fragment.BaseFragment;
import de.norlemex.blockhaus.MainActivity;
import de.norlemex.blockhaus.R;

public class ImpressumFragment extends BaseFragment {

    public ImpressumFragment(){
        // The fragment id is taken from the navigator when the fragment is created, so
        // MainActivity must already have an instance at that point.
        super(MainActivity.getInstance().getNavigator().getNextFragmentId(), R.layout.fragment_impressum);
    }

    @Override
    protected void refreshContent() {

    }

    @Override
    protected void prepareResume() {

    }

    @Override
    protected void loadContent() {
        MainActivity.getInstance().getHeadFragment().setHeadline(getImpressumTitle());

        TextView textView = (TextView)getView().findViewById(R.id.fragment_impressum_text);
        textView.setText(
            AppUtils.fromHtml(
                "<b>Betreiber dieser App ist:</b><br />" +
                "<br />" +
                "Beispiel Hausbau AG<br />" +
                "Zentrale Deutschland<br />" +
                "Musterstraße 1<br />" +
                "12345 Musterstadt<br />" +
                "<br />" +
                "Telefon: 01234/567 890<br />" +
                "Telefax: 01234/567 891<br />" +
                "<br />" +
                "E-Mail: <br />" +
                "info@logcabin-builder.example<br />" +
                "Internet: www.logcabin-builder.example<br />" +
                "<br />" +
                "Geschäftsführer: Max Mustermann, Erika Mustermann<br />" +
                "<br />" +
                "Registergericht: Amtsgericht Musterstadt<br />" +
                "Registernummer: HRB 00000<br />" +
                "<br />" +
                "Umsatzsteuer-Identifikationsnummer gemäß §\u00a027\u00a0a Umsatzsteuergesetz: DE000000000<br />" +
                "Steuernummer: 000/000/00000<br />" +
                "Inhaltlich Verantwortlicher gemäß §\u00a010\u00a0Absatz\u00a03\u00a0MDStV: <br />" +
                "Max Mustermann (Anschrift wie oben)<br />" +
                "<br />" +
                "<b>Design & Umsetzung dieser App:</b><br />" +
                "Beispiel Agentur<br />" +
                "Beispielweg 2, 12345 Musterstadt<br />" +
                "www.app-agency.example"
            )
        );
    }

    /**
     * Read from the activity's string resources; loadContent uses it as the headline.
     */
    public String getImpressumTitle(){
        return MainActivity.getInstance().getString(R.string.title_impressum);
    }
}
