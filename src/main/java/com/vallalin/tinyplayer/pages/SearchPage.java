/*
 * Builds the podcast search screen: a search box with an optional advanced panel, several shortcut
 * buttons, and a grid of genre chips. Each entry point packs its choices into a Bundle and opens
 * the SEARCHRESULTS page through player.openPage. Country and language come from the default
 * locale when the view is created, with string-resource fallbacks. Those two values feed every
 * bundle, the flag on the top-100 button and the choice between localized and plain genre names.
 * The advanced-search fields are only filled in and sent while the advanced panel is open.
 */
package com.vallalin.tinyplayer.pages;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.podcast.ITunesParser;
import com.vallalin.tinyplayer.tinyPlayer;
import com.vallalin.tinyplayer.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchPage extends Page {
    /**
     * iTunes attribute name taken from itunes_attributeNames at the attribute spinner's position;
     * only sent with an advanced search.
     */
    String termAttribute;
    EditText searchInput;
    View buttonContainer;
    String country;
    String language;
    /**
     * Language code picked in the advanced language spinner; an advanced search sends this instead
     * of the locale language.
     */
    String searchLanguage;
    /**
     * Flipped by the advanced button; decides both whether the advanced panel is inflated and
     * which bundle the search button builds.
     */
    boolean advancedOpen = false;
    /**
     * Genre chosen in the advanced genre spinner; -1 stands for the leading "all genres" entry.
     */
    int genreId;
    /**
     * Position of the locale language in Locale.getISOLanguages(), set as a side effect of
     * getLanguageNames so the language spinner can preselect it.
     */
    int languageIndex;
    /**
     * Mirrors the advanced panel's checkbox; it is reread when the panel opens because the change
     * listener only fires on later toggles.
     */
    boolean explicitOnly = true;
    ImageButton searchButton;

    /**
     * Runs once on the first layout after the advanced panel is inflated, then unregisters itself.
     * If the button container has been squeezed below 50 px, it is hidden.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            Log.d("actual height",":"+buttonContainer.getMeasuredHeight());
            buttonContainer.setVisibility(buttonContainer.getMeasuredHeight()>=50?View.VISIBLE:View.GONE);
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    };


    public SearchPage(tinyPlayer player){
        super(player);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public View createView(ViewGroup parent) {
        // Locale.getCountry() and getLanguage() can return empty strings; only the resource
        // fallbacks are lowercased here.
        country = java.util.Locale.getDefault().getCountry();
        language = java.util.Locale.getDefault().getLanguage();
        if (country==null || country.isEmpty()){
            country=player.getString(R.string.default_country);
            country=country.toLowerCase();
        }
        if (language==null || language.isEmpty()){
            language=player.getString(R.string.default_language);
            language=language.toLowerCase();
        }

        view = player.getLayoutInflater().inflate(R.layout.searchpage, parent, false);


        searchInput = view.findViewById(R.id.searchterm);

        // Routes the keyboard's search action through the search button, so both ways of starting
        // a search share one code path. searchButton is assigned below, but it is set before any
        // editor action can fire.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId==EditorInfo.IME_ACTION_SEARCH){
                    searchButton.performClick();
                    return true;
                }
                return false;

            }
        });
        searchButton = view.findViewById(R.id.searchbtn);

        // An advanced search sends country, the chosen language, term, attribute, genre, the
        // explicit flag and "advsearch"=true. A basic search sends only country, the locale
        // language and the term.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args;
                if (advancedOpen){
                    args = new Bundle();
                    args.putString("country", country);
                    args.putString("language", searchLanguage);
                    args.putString("term", searchInput.getText().toString());
                    args.putString("termattribute",termAttribute);
                    args.putInt("genreId",genreId);
                    args.putBoolean("explicit",explicitOnly);
                    args.putBoolean("advsearch",true);
                }
                else {
                    args = new Bundle();
                    args.putString("country", country);
                    args.putString("language", language);
                    args.putString("term", searchInput.getText().toString());
                }

                player.openPage(PageType.SEARCHRESULTS, args, true);
            }
        });

        view.findViewById(R.id.advancedbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening inflates searchpage_advanced into searchcontainer and wires its spinners
                // and checkbox. Closing removes searchadvcontainer and shows the button container
                // again.
                advancedOpen = !advancedOpen;

                final ViewGroup searchContainer = view.findViewById(R.id.searchcontainer);
                if (advancedOpen) {
                    // Registered before inflating, so the listener sees the layout that includes
                    // the new panel.
                    buttonContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                    player.getLayoutInflater().inflate(R.layout.searchpage_advanced,searchContainer,true);
                    // values and genreIds are parallel lists, so a spinner position maps straight
                    // to a genre id. Position 0 is "all genres" with id -1. Each group follows
                    // with its subcategories, which are indented by a tab.
                    List<String> values = new ArrayList<>();
                    final List<Integer> genreIds = new ArrayList<>();
                    values.add(player.getString(R.string.podcastsearch_search_allgenre));
                    genreIds.add(-1);
                    for (ITunesParser.CategoryGroup group:ITunesParser.categories){
                        // German locales get each group's localizedName; all others get name.
                        values.add(language.equals("de")?group.localizedName:group.name);
                        genreIds.add(group.id);
                        if (group.subcategories!=null)
                            for (ITunesParser.Category subgroup:group.subcategories){
                                values.add("\t"+(language.equals("de")?subgroup.localizedName:subgroup.name));
                                genreIds.add(subgroup.id);
                        }
                    }

                        Spinner genreSpinner = view.findViewById(R.id.genrespinner);
                        ArrayAdapter<String> genreAdapter = new ArrayAdapter<>(v.getContext(), android.R.layout.simple_spinner_item,values);
                        genreSpinner.setAdapter(genreAdapter);

                        genreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                genreId = genreIds.get(position);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                    Spinner attributeSpinner = view.findViewById(R.id.attrspinner);
                    attributeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The hint and termAttribute both index into arrays at the same
                            // spinner position, so podcastsearch_attribute and
                            // itunes_attributeNames must stay aligned. Position 0 keeps the
                            // default hint.
                            if (position==0)
                                searchInput.setHint(R.string.podcastsearch_search_hint);
                            else
                                searchInput.setHint(view.getContext().getResources().getStringArray(R.array.podcastsearch_attribute)[position]);

                            termAttribute=view.getContext().getResources().getStringArray(R.array.itunes_attributeNames)[position];
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    Spinner languageSpinner = view.findViewById(R.id.langspinner);
                    // Row 0 holds ISO language codes and row 1 their display names, in matching
                    // order. The call also updates languageIndex before setSelection uses it.
                    final String[][] selectLanguage = getLanguageNames();
                    ArrayAdapter<String> langAdapter = new ArrayAdapter<>(v.getContext(), android.R.layout.simple_spinner_item, selectLanguage[1]);
                    languageSpinner.setAdapter(langAdapter);
                    languageSpinner.setSelection(languageIndex);
                    languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            searchLanguage = selectLanguage[0][position];
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    CheckBox explicit =view.findViewById(R.id.checkBox);
                    explicit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            explicitOnly = isChecked;
                        }
                    });
                    // Takes the checkbox's initial state, since onCheckedChanged is not called for
                    // it.
                    explicitOnly = explicit.isChecked();
                }
                else {
                    searchContainer.removeView(searchContainer.findViewById(R.id.searchadvcontainer));
                    buttonContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        // measure(0,0) measures unconstrained, so the logged value is the container's natural
        // height, before the advanced panel competes for space.
        buttonContainer = view.findViewById(R.id.buttoncontainer);
        buttonContainer.measure(0,0);
        Log.d("wanted height",":"+buttonContainer.getMeasuredHeight());
        Button b = view.findViewById(R.id.top100_btn);
        // Appends the flag for the current country, which TimeUtils builds from the uppercased
        // code.
        b.setText(b.getText()+" "+ TimeUtils.countryCodeToFlag(country.toUpperCase()));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Top-100 for the device country, sent under "top100" rather than "country".
                Bundle args = new Bundle();
                args.putString("language",language);
                args.putString("top100", country);
                player.openPage(PageType.SEARCHRESULTS, args, true);
            }
        });

        view.findViewById(R.id.toppicks_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // Top picks are requested by language only, with no country.
                args.putString("toppicks",language);
                player.openPage(PageType.SEARCHRESULTS, args, true);
            }
        });

        view.findViewById(R.id.top100_intl_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a dialog listing every code in itunes_countrycodes with its flag. The
                // tapped index selects the matching lowercased code from row 0 for a top-100
                // request.
                final String countries[][] = getCountryCodes(v.getContext(),true);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(player);
                builder.setTitle(R.string.podcastsearch_popularintdialog).setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setItems(countries[1], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle args = new Bundle();
                        args.putString("language",language);
                        args.putString("top100", countries[0][which].toLowerCase());
                        player.openPage(PageType.SEARCHRESULTS, args, true);
                    }
                }).show();
            }
        });

        view.findViewById(R.id.randomgenre_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("country", country);
                args.putString("language", language);
                // Searches the device country and language using the genre id that
                // ITunesParser.randomCategoryId returns.
                args.putInt("genreId",ITunesParser.randomCategoryId());
                player.openPage(PageType.SEARCHRESULTS, args, true);
            }
        });

        // Starts with top-level genres only; the "load more" chip rebuilds the grid with
        // subcategories.
        addGenreChips(false);
        return view;
    }

    /**
     * With addAll false, only top-level groups are shown, followed by a "load more" chip. Tapping
     * it clears the container and rebuilds it with subcategories as well. genreRow == null makes
     * the next chip start a new row.
     */
    private void addGenreChips(boolean addAll){
        // Each addGenreChip call returns the row to reuse next, or null to force a fresh row; that
        // value is threaded through both loops.
        LinearLayout genreRow=null;
        final ViewGroup container = view.findViewById(R.id.genrecontainer);
        for (ITunesParser.CategoryGroup group: ITunesParser.categories){
            genreRow=addGenreChip(addAll,container,genreRow,group);

            if (addAll && group.subcategories!=null){
                for (ITunesParser.Category category:group.subcategories){
                    genreRow=addGenreChip(addAll,container,genreRow, category);
                }
            }
        }

        if (!addAll) {
            TextView additionalChips = new TextView(new ContextThemeWrapper(view.getContext(), R.style.genrechip_styleBig));
            additionalChips.setText(R.string.podcastsearch_genre_loadmore);
            additionalChips.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears every chip row and the "load more" chip itself, then rebuilds the
                    // full list and scrolls back to the top.
                    container.removeAllViews();
                    addGenreChips(true);
                    ScrollView sv = view.findViewById(R.id.scrollview);
                    sv.fullScroll(View.FOCUS_UP);
                }
            });

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            // Converts 4 dp to pixels; at density 2.0 this gives 8 px, so this chip gets a 16 px
            // top margin.
            int px = (int) (4 * player.getResources().getDisplayMetrics().density);
            layoutParams.setMargins(0, px * 2, 0, 0);

            container.addView(additionalChips, layoutParams);
        }
    }


    /**
     * Appends one chip for a CategoryGroup or Category to the current row and returns the row to
     * use for the next chip. A new centered, full-width row is created when there is none yet or
     * the current one already holds 3 chips.
     */
    private LinearLayout addGenreChip(boolean showAll, ViewGroup container, LinearLayout layout, Object item){
        // Stays -1 when item is neither type; such a chip has no text and its click sends no
        // genreId.
        int genreId=-1;
        if (layout==null || layout.getChildCount()>=3){
            layout = new LinearLayout(player);
            layout.setGravity(Gravity.CENTER);
            container.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        TextView chip = new TextView(new ContextThemeWrapper(view.getContext(), R.style.genrechip_styleBig));
        if (item instanceof ITunesParser.CategoryGroup){
            chip.setText(!"de".equals(language.toLowerCase())?((ITunesParser.CategoryGroup)item).name:((ITunesParser.CategoryGroup)item).localizedName);
            genreId=((ITunesParser.CategoryGroup)item).id;
        }
        else
            if (item instanceof ITunesParser.Category) {
                chip.setText(!"de".equals(language.toLowerCase())?((ITunesParser.Category)item).name:((ITunesParser.Category)item).localizedName);
                genreId=((ITunesParser.Category)item).id;
            }
        // The click handler reads the genre back from the tag instead of capturing item, and sends
        // it with the device country and language.
        chip.setTag(item);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("country",country);
                args.putString("language",language);
                if (v.getTag() instanceof ITunesParser.Category)
                    args.putInt("genreId",((ITunesParser.Category)v.getTag()).id);
                else if (v.getTag() instanceof ITunesParser.CategoryGroup)
                    args.putInt("genreId",((ITunesParser.CategoryGroup)v.getTag()).id);
                player.openPage(PageType.SEARCHRESULTS, args, true);
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity= Gravity.CENTER;
        int px = (int)(4*player.getResources().getDisplayMetrics().density);
        // 4 dp margin on every side, e.g. 8 px at density 2.0.
        layoutParams.setMargins(px,px,px,px);
        layout.addView(chip,layoutParams);
        // these genres close the current row, so the next chip starts a new one
        if ((genreId==1314)
                        || (genreId==1316)
                        || (genreId==1416)
                        || (genreId==1469)
                        || (genreId==1471)
                        || (genreId==1477)
                        || (genreId==1404)
                || ((genreId==1324) && showAll)
                        || (genreId==1320)){
            // Returning null makes the next chip start a new row even if this one has fewer than 3
            // chips. Genre 1324 only ends a row when subcategories are shown.
            return null;
        }

        return layout;
    }

    /**
     * Lists every ISO 639 code with its display name in the default locale. The two arrays share
     * an index, and the index of the current locale language is stored in languageIndex.
     */
    private String[][] getLanguageNames(){
        String languages[] = java.util.Locale.getISOLanguages();
        String names[] = new String[languages.length];
        for (int i=0;i<languages.length;i++) {
            names[i]=(new java.util.Locale(languages[i],"")).getDisplayLanguage();

            if (languages[i].equals(language))
                languageIndex=i;
        }

        return new String[][]{languages,names};
    }

    /**
     * Reads codes from itunes_countrycodes. A label such as "fr" becomes "FR:\t\tFrance" under an
     * English locale, and the flag plus a tab is prepended when showFlags is true.
     */
    private String[][] getCountryCodes(Context context, boolean showFlags){
        String codes[] = context.getResources().getStringArray(R.array.itunes_countrycodes);
        String names[] = new String[codes.length];
        java.util.Locale loc;
        for (int i=0;i<codes.length;i++) {
            loc = new java.util.Locale("",codes[i]);
            names[i]=codes[i].toUpperCase()+":\t\t"+loc.getDisplayCountry();
            if (showFlags)
                names[i]=TimeUtils.countryCodeToFlag(codes[i].toUpperCase())+"\t"+names[i];
        }

        return new String[][]{codes,names};
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        // Hides the soft keyboard opened by the search box when the page stops.
        InputMethodManager imm = (InputMethodManager) player.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(),0);
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onAttach() {

    }

    @Override
    public void onDetach() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void setMenuVisible(Menu menu, boolean visible) {

    }

    @Override
    public void onOptionsItemSelected(int itemId) {

    }

    @Override
    public PageType getType() {
        return PageType.PODCASTSEARCH;
    }

    @Override
    public String getTitle() {
        return player.getString(R.string.podcastsearch_search_label);
    }

    @Override
    public int getIconRes() {
        return android.R.drawable.ic_menu_search;
    }

    @Override
    public void updateArguments(Bundle args) {

    }

    @Override
    public Bundle getArguments() {
        return null;
    }
}
