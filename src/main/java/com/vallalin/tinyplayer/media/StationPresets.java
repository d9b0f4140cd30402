/*
 * Supplies fixed catalogues of internet radio channels as arrays of StreamItem, one static getter
 * per catalogue, each built from literals with no fields, shared state or required call order.
 * Entries use three constructor shapes: a title and address; a title, description and address; or
 * those three plus an image address. Each getter sticks to one shape throughout. An array
 * initializer is evaluated anew on every call, so each call returns a fresh array of fresh
 * StreamItem objects, and a caller may reorder or overwrite its copy without changing what the
 * next call returns.
 */
package com.vallalin.tinyplayer.media;

import com.vallalin.tinyplayer.pages.StreamPage.StreamItem;

/**
 * Hard-coded stream station presets.
 */
public final class StationPresets {
    
    /**
     * General stations.
     */
    public static final StreamItem[] getGeneralStations() {
        // Builds twelve entries with the two-argument constructor, so none carries a description
        // or image. The addresses are not uniform. Some end in a .pls playlist name, some are a
        // host and port with only a slash or nothing after it, some are plain paths, and one
        // carries extra query parameters. Whatever resolves them therefore receives both playlist
        // names and bare addresses. The last three entries share a host and differ only in the
        // path suffix. Array position is the only ordering, so inserting a line shifts the index
        // of every entry below it.
        return new StreamItem[]{
            new StreamItem("Frisky Radio", "http://stream.friskyradio.com:8000/frisky_aac_h"),
            new StreamItem("Frisky Deep", "http://deep.friskyradio.com/friskydeep_aachi"),
            new StreamItem("Frisky Chill", "http://chill.friskyradio.com/friskychill_mp3_high"),
            new StreamItem("Comedy 104", "http://sc-serv.cdn.radiostorm.com:8060/"),
            new StreamItem("TechnoBase.FM", "http://listen.technobase.fm/aacplus.pls"),
            new StreamItem("181.fm Comedy Club", "http://www.181.fm/winamp.pls?station=181-comedy&style=&description=Comedy%20Club&file=181-comedy.pls"),
            new StreamItem("The Broadband Comedy Network", "http://shoutcast.bcnonline.com:8686"),
            new StreamItem("Byte.fm", "http://www.byte.fm/stream/bytefm.pls"),
            new StreamItem("Radio Fritz", "http://www.fritz.de/live.pls"),
            new StreamItem("FluxFM Berlin", "http://www.fluxfm.de/stream-berlin"),
            new StreamItem("FluxFM Bremen", "http://www.fluxfm.de/stream-bremen"),
            new StreamItem("FluxFM Worldwide", "http://www.fluxfm.de/stream-worldwide"),
        };
    }
    
    /**
     * Rautemusik.fm stations.
     */
    public static final StreamItem[] getRautemusikStations() {
        // Builds 37 entries with the three-argument constructor, whose second argument here is a
        // short German genre line. Every address follows one pattern: the channel slug plus
        // "-high" forms the first host label on a shared domain, and the path is listen.pls. For
        // example, the slug top40 gives top40-high as the first label. Adding a channel means
        // repeating that pattern with the new slug. Several descriptions contain ü and è, so this
        // source must be compiled with the encoding it is saved in, such as UTF-8, or those
        // strings come out garbled.
        return new StreamItem[]{
            new StreamItem("#Musik.Top40", "Die aktuellen Top 40 Charts", "http://top40-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.Main", "Pop, Rock, Charts, 80s & neue Hits", "http://main-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.Club", "Techno, Dance, Handsup", "http://club-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.ChartHits", "House, RnB, Dance, Electro", "http://charthits-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.Rock", "Rock, Alternative, Punk", "http://rock-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.Study", "Lo-Fi", "http://study-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.House", "House, Dance, Electro", "http://house-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.Wackenradio", "Metal & Heavy Metal", "http://wackenradio-high.rautemusik.fm/listen.pls"),
            new StreamItem("Breakz.FM", "HipHop, Dance, Mixtapes", "http://breakz-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.Happy", "Freude, Glück, Power", "http://happy-high.rautemusik.fm/listen.pls"),
            new StreamItem("12punks.FM", "Punk Rock, Ska, Hardcore", "http://12punks-high.rautemusik.fm/listen.pls"),
            new StreamItem("PartyHits.FM", "Mallorca, Wiesn & Après Ski", "http://partyhits-high.rautemusik.fm/listen.pls"),
            new StreamItem("Volksmusik.FM", "Volkstümliche Musik", "http://volksmusik-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.Workout", "Power-Songs fürs Training", "http://workout-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.JaM", "HipHop, RnB, Rap, Soul, Urban", "http://jam-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.Deutschrap", "Deutscher HipHop & Rap", "http://deutschrap-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.TechHouse", "Tech House, Minimal", "http://techhouse-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.Goldies", "Oldies, 60s, 70s, 80s", "http://goldies-high.rautemusik.fm/listen.pls"),
            new StreamItem("90s", "90s, Eurodance", "http://90s-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.Schlager", "Schlager, Discofox", "http://schlager-high.rautemusik.fm/listen.pls"),
            new StreamItem("Country", "Country, Western, Americana", "http://country-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.Sex", "Das lustvolle Radio", "http://sex-high.rautemusik.fm/listen.pls"),
            new StreamItem("LoveHits.FM", "Lovesongs, Balladen", "http://lovehits-high.rautemusik.fm/listen.pls"),
            new StreamItem("Klassik", "Klassik, Oper, Symphonie", "http://klassik-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.Traurig", "Einsamkeit, Trauer", "http://traurig-high.rautemusik.fm/listen.pls"),
            new StreamItem("Solo Piano", "Solo Piano, Klaviermusik", "http://solopiano-high.rautemusik.fm/listen.pls"),
            new StreamItem("HappyHardcore", "UK Core, HHC", "http://happyhardcore-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.Trance", "Trance, Vocal Trance, Uplifting", "http://trance-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.HardeR", "Hardstyle, Hardcore, Jumpstyle", "http://harder-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.BigCityBeats", "House, Electro", "http://bcb-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.Lounge", "Ambient, Jazz, Chillout", "http://lounge-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.Trap", "Trap, Glitch Hop, Moombahton", "http://trap-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.Oriental", "Arabische Musik, Oriental", "http://oriental-high.rautemusik.fm/listen.pls"),
            new StreamItem("#Musik.Salsa", "Salsa, Latina, Tropical", "http://salsa-high.rautemusik.fm/listen.pls"),
            new StreamItem("Coaching", "Easy Listening & Coaching", "http://coaching-high.rautemusik.fm/listen.pls"),
            new StreamItem("Christmas", "Weihnachtslieder, Balladen", "http://christmas-high.rautemusik.fm/listen.pls"),
            new StreamItem("Weihnachten.FM", "Spritzige X-Mas-Musik", "http://weihnachten-high.rautemusik.fm/listen.pls"),
        };
    }
    
    /**
     * SomaFM stations.
     */
    public static final StreamItem[] getSomaFmStations() {
        // Builds 31 entries with the four-argument constructor. Each entry holds a title, a
        // one-sentence description, a .pls address and an image address, and both addresses are on
        // the same host. The image files mix .png, .jpg and .gif. Their names follow no single
        // rule: most end in 120 before the extension, a few do not, and one sits in a different
        // directory. The image address therefore cannot be derived from the stream slug and is
        // kept per entry. Descriptions contain apostrophes and slashes but no double quotes, so
        // the literals need no escaping beyond what is shown.
        return new StreamItem[]{
            new StreamItem("Groove Salad", "A nicely chilled plate of ambient / downtempo beats and grooves", "http://somafm.com/groovesalad.pls", "http://somafm.com/img/groovesalad120.png"),
            new StreamItem("Drone Zone", "Served best chilled, safe with most medications. Atmospheric textures with minimal beats", "http://somafm.com/dronezone.pls", "http://somafm.com/img/dronezone120.jpg"),
            new StreamItem("Indie Pop Rocks!", "New and classic favorite indie pop tracks", "http://somafm.com/indiepop.pls", "http://somafm.com/img/indychick.jpg"),
            new StreamItem("Space Station Soma", "Tune in, turn on, space out. Spaced-out ambient and mid-tempo electronica", "http://somafm.com/spacestation.pls", "http://somafm.com/img/sss.jpg"),
            new StreamItem("Lush", "Sensuous and mellow vocals, mostly female, with an electronic influence", "http://somafm.com/lush.pls", "http://somafm.com/img/lush-x120.jpg"),
            new StreamItem("Secret Agent", "The soundtrack for your stylish, mysterious, dangerous life. For Spies and PIs too!", "http://somafm.com/secretagent.pls", "http://somafm.com/img/secretagent120.jpg"),
            new StreamItem("Underground 80s", "Early 80s UK Synthpop and a bit of New Wave", "http://somafm.com/u80s.pls", "http://somafm.com/img/u80s-120.png"),
            new StreamItem("Left Coast 70s", "Mellow album rock from the Seventies. Yacht friendly", "http://somafm.com/seventies.pls", "http://somafm.com/img/seventies120.jpg"),
            new StreamItem("Folk Forward", "Indie Folk, Alt-folk and the occasional folk classics", "http://somafm.com/folkfwd.pls", "http://somafm.com/img/folkfwd120.jpg"),
            new StreamItem("Deep Space One", "Deep ambient electronic, experimental and space music. For inner and outer space exploration", "http://somafm.com/deepspaceone.pls", "http://somafm.com/img/deepspaceone120.gif"),
            new StreamItem("Beat Blender", "A late night blend of deep-house and downtempo chill", "http://somafm.com/beatblender.pls", "http://somafm.com/img/blender120.png"),
            new StreamItem("Sonic Universe", "Transcending the world of jazz with eclectic, avant-garde takes on tradition", "http://somafm.com/sonicuniverse.pls", "http://somafm.com/img/sonicuniverse120.jpg"),
            new StreamItem("ThistleRadio", "Exploring music from Celtic roots and branches", "http://somafm.com/thistle.pls", "http://somafm.com/img/thistle120.png"),
            new StreamItem("PopTron", "Electropop and indie dance rock with sparkle and pop", "http://somafm.com/poptron.pls", "http://somafm.com/img/poptron120.png"),
            new StreamItem("Suburbs of Goa", "Desi-influenced Asian world beats and beyond", "http://somafm.com/suburbsofgoa.pls", "http://somafm.com/img/sog120.jpg"),
            new StreamItem("BAGeL Radio", "What alternative rock radio should sound like", "http://somafm.com/bagel.pls", "http://somafm.com/img/bagel120.png"),
            new StreamItem("Boot Liquor", "Americana Roots music for Cowhands, Cowpokes and Cowtippers", "http://somafm.com/bootliquor.pls", "http://somafm.com/img/bootliquor120.jpg"),
            new StreamItem("The Trip", "Progressive house / trance. Tip top tunes", "http://somafm.com/thetrip.pls", "http://somafm.com/img/thetrip120.jpg"),
            new StreamItem("DEF CON Radio", "Music for Hacking. The DEF CON Year-Round Channel", "http://somafm.com/defcon.pls", "http://somafm.com/img/defcon120.png"),
            new StreamItem("Illinois Street Lounge", "Classic bachelor pad, playful exotica and vintage music of tomorrow", "http://somafm.com/illstreet.pls", "http://somafm.com/img/illstreet.jpg"),
            new StreamItem("Fluid", "Drown in the electronic sound of instrumental hiphop, future soul and liquid trap", "http://somafm.com/fluid.pls", "http://somafm.com/img/fluid120.jpg"),
            new StreamItem("Seven Inch Soul", "Vintage soul tracks from the original 45 RPM vinyl", "http://somafm.com/7soul.pls", "http://somafm.com/img/7soul120.png"),
            new StreamItem("Digitalis", "Digitally affected analog rock to calm the agitated heart", "http://somafm.com/digitalis.pls", "http://somafm.com/img/digitalis120.png"),
            new StreamItem("Mission Control", "Celebrating NASA and Space Explorers everywhere", "http://somafm.com/missioncontrol.pls", "http://somafm.com/img/missioncontrol120.jpg"),
            new StreamItem("cliqhop idm", "Blips'n'beeps backed mostly w/beats. Intelligent Dance Music", "http://somafm.com/cliqhop.pls", "http://somafm.com/img/cliqhop120.png"),
            new StreamItem("Black Rock FM", "From the Playa to the world, for the annual Burning Man festival", "http://somafm.com/brfm.pls", "http://somafm.com/img/1023brc.jpg"),
            new StreamItem("Dub Step Beyond", "Dubstep, Dub and Deep Bass. May damage speakers at high volume", "http://somafm.com/dubstep.pls", "http://somafm.com/img/dubstep120.png"),
            new StreamItem("SF 10-33", "Ambient music mixed with the sounds of San Francisco public safety radio traffic", "http://somafm.com/sf1033.pls", "http://somafm.com/img/sf1033120.png"),
            new StreamItem("Covers", "Just covers. Songs you know by artists you don't. We've got you covered", "http://somafm.com/covers.pls", "http://somafm.com/img/covers120.jpg"),
            new StreamItem("Metal Detector", "From black to doom, prog to sludge, thrash to post, stoner to crossover, punk to industrial", "http://somafm.com/metal.pls", "http://somafm.com/img3/metal120.png"),
            new StreamItem("SomaFM Live", "Special Live Events and rebroadcasts of past live events", "http://somafm.com/live.pls", "http://somafm.com/img/SomaFMDJSquare120.jpg"),
        };
    }
    
    /**
     * Klassik Radio stations.
     */
    public static final StreamItem[] getKlassikRadioStations() {
        // Builds 27 entries with the four-argument constructor, passing an empty second argument
        // every time, so the wider form serves here only to attach an image address. Stream
        // addresses are bare paths under one host with no .pls suffix, unlike the playlist-style
        // addresses in the other catalogues. The image addresses are long cache paths on a
        // different host name from the streams. Their file names follow no single pattern, so each
        // has to be copied as given rather than built from the stream path. One title contains ö,
        // so the source encoding matters here as well.
        return new StreamItem[]{
             new StreamItem("Klassik Radio Live", "", "http://stream.klassikradio.de/live", "http://www.klassikradio.de/cache/com_image_streams_fcb1eee836af99cc29738e26845ba399/klassik_radio_channels_klassik_live_hz_v6a9.jpg"),
             new StreamItem("Movie", "", "http://stream.klassikradio.de/movie", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_movie_fg_v1.jpg"),
             new StreamItem("New Classics", "", "http://stream.klassikradio.de/newclassics", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_new_classics_fg_v1.jpg"),
             new StreamItem("Pure Mozart", "", "http://stream.klassikradio.de/mozart", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_mozart_fg_v1.jpg"),
             new StreamItem("Pure Bach", "", "http://stream.klassikradio.de/purebach", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/600x600_bach.jpg"),
             new StreamItem("Pure Verdi", "", "http://stream.klassikradio.de/verdi", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/600x600_verdi.jpg"),
             new StreamItem("Pure Beethoven", "", "http://stream.klassikradio.de/beethoven", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_beethoven_fg_v1.jpg"),
             new StreamItem("Jean-Michel Jarre", "", "http://stream.klassikradio.de/jmjarre", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassi_radio_channels_jean-michel_jarre_v2.jpg"),
             new StreamItem("Opera", "", "http://stream.klassikradio.de/opera", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/opera.jpg"),
             new StreamItem("Barock", "", "http://stream.klassikradio.de/barock", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_barock_sr_v1.jpg"),
             new StreamItem("Chor", "", "http://stream.klassikradio.de/chor", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_chor_sr_v1.jpg"),
             new StreamItem("Legenden der Klassik", "", "http://stream.klassikradio.de/legenden", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_legenden_der_klassik_sr_v1.jpg"),
             new StreamItem("Klassik Dreams", "", "http://stream.klassikradio.de/dreams", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_klassik_dreams_fg_v1.jpg"),
             new StreamItem("Piano", "", "http://stream.klassikradio.de/piano", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_piano_fg_v1.jpg"),
             new StreamItem("Games", "", "http://stream.klassikradio.de/games", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_games_fg_v1.jpg"),
             new StreamItem("Lounge", "", "http://stream.klassikradio.de/lounge", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_lounge_fg_v1.jpg"),
             new StreamItem("Lounge Beat", "", "http://stream.klassikradio.de/lounge-beat", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_lounge_beat.jpg"),
             new StreamItem("Brazil", "", "http://stream.klassikradio.de/brazil", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_brazil_fg_v1.jpg"),
             new StreamItem("Nature", "", "http://stream.klassikradio.de/nature", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_nature_fg_v2.jpg"),
             new StreamItem("Smooth", "", "http://stream.klassikradio.de/smooth", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/600x600_smooth_jazz.jpg"),
             new StreamItem("Rock meets Classic", "", "http://stream.klassikradio.de/rockclassic", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_rock_meets_classic_fg_v1-1.jpg"),
             new StreamItem("Schiller", "", "http://stream.klassikradio.de/schiller", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_schiller_fg_v2.jpg"),
             new StreamItem("Till Brönner (Jazz)", "", "http://stream.klassikradio.de/tillbroenner", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/600x600_jazz_klassiker.jpg"),
             new StreamItem("Healing", "", "http://stream.klassikradio.de/healing", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_healing_sr_v1.jpg"),
             new StreamItem("Klassik Rock", "", "http://stream.klassikradio.de/klassikrock", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_klassik_rock_sr_v1.jpg"),
             new StreamItem("Friends @ Home", "", "http://stream.klassikradio.de/friendshome", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/600x600_dinnerfriedns.jpg"),
             new StreamItem("Christmas", "", "http://stream.klassikradio.de/christmas", "http://www.klassikradio.de/cache/com_image_streams_0bd33e7e4168851eeea7a6030dfe772e/klassik_radio_channels_christmas_fg_v1.jpg"),
        };
    }
    
    /**
     * 181.fm stations.
     */
    public static final StreamItem[] get181FmStations() {
        // Builds 84 entries with the two-argument constructor. The addresses share one playlist
        // endpoint with a station= slug and a file= value of that slug plus .pls. The slug need
        // not resemble the title; for example, Studio 181 uses 181-ball. Seven title and address
        // pairs appear twice: Soul, The Point, 80's Country, 90's Country, 90's Dance, Old School
        // HipHop/RnB and The Vibe of Vegas. The array therefore holds 84 entries but only 77
        // distinct pairs, so code that keys, deduplicates or counts by title or address sees
        // different totals.
        return new StreamItem[]{
            new StreamItem("Beatles", "http://www.181.fm/winamp.pls?station=181-beatles&file=181-beatles.pls"),
            new StreamItem("Soul", "http://www.181.fm/winamp.pls?station=181-soul&file=181-soul.pls"),
            new StreamItem("Mellow Gold", "http://www.181.fm/winamp.pls?station=181-mellow&file=181-mellow.pls"),
            new StreamItem("Classic Hits 181", "http://www.181.fm/winamp.pls?station=181-greatoldies&file=181-greatoldies.pls"),
            new StreamItem("Good Time Oldies", "http://www.181.fm/winamp.pls?station=181-goodtime&file=181-goodtime.pls"),
            new StreamItem("Super 70s", "http://www.181.fm/winamp.pls?station=181-70s&file=181-70s.pls"),
            new StreamItem("80's Country", "http://www.181.fm/winamp.pls?station=181-80scountry&file=181-80scountry.pls"),
            new StreamItem("Awesome 80's", "http://www.181.fm/winamp.pls?station=181-awesome80s&file=181-awesome80s.pls"),
            new StreamItem("Lite 80's", "http://www.181.fm/winamp.pls?station=181-lite80s&file=181-lite80s.pls"),
            new StreamItem("Star 90's", "http://www.181.fm/winamp.pls?station=181-star90s&file=181-star90s.pls"),
            new StreamItem("90's Country", "http://www.181.fm/winamp.pls?station=181-90scountry&file=181-90scountry.pls"),
            new StreamItem("Lite 90's", "http://www.181.fm/winamp.pls?station=181-lite90s&file=181-lite90s.pls"),
            new StreamItem("90's Alternative", "http://www.181.fm/winamp.pls?station=181-90salt&file=181-90salt.pls"),
            new StreamItem("90's Dance", "http://www.181.fm/winamp.pls?station=181-90sdance&file=181-90sdance.pls"),
            new StreamItem("Power 181 (Top 40)", "http://www.181.fm/winamp.pls?station=181-power&file=181-power.pls"),
            new StreamItem("Old School HipHop/RnB", "http://www.181.fm/winamp.pls?station=181-oldschool&file=181-oldschool.pls"),
            new StreamItem("UK top 40", "http://www.181.fm/winamp.pls?station=181-uktop40&file=181-uktop40.pls"),
            new StreamItem("The Vibe of Vegas", "http://www.181.fm/winamp.pls?station=181-vibe&file=181-vibe.pls"),
            new StreamItem("The Heart (Love Songs)", "http://www.181.fm/winamp.pls?station=181-heart&file=181-heart.pls"),
            new StreamItem("Smooth AC", "http://www.181.fm/winamp.pls?station=181-smoothac&file=181-smoothac.pls"),
            new StreamItem("The Office", "http://www.181.fm/winamp.pls?station=181-office&file=181-office.pls"),
            new StreamItem("The Mix", "http://www.181.fm/winamp.pls?station=181-themix&file=181-themix.pls"),
            new StreamItem("The Point", "http://www.181.fm/winamp.pls?station=181-thepoint&file=181-thepoint.pls"),
            new StreamItem("Party 181", "http://www.181.fm/winamp.pls?station=181-party&file=181-party.pls"),
            new StreamItem("The Buzz (Alt. Rock)", "http://www.181.fm/winamp.pls?station=181-buzz&file=181-buzz.pls"),
            new StreamItem("Classic Buzz (Alt)", "http://www.181.fm/winamp.pls?station=181-classicbuzz&file=181-classicbuzz.pls"),
            new StreamItem("The Rock! (Hard Rock)", "http://www.181.fm/winamp.pls?station=181-hardrock&file=181-hardrock.pls"),
            new StreamItem("Rock 181", "http://www.181.fm/winamp.pls?station=181-rock&file=181-rock.pls"),
            new StreamItem("The Eagle (Classic)", "http://www.181.fm/winamp.pls?station=181-eagle&file=181-eagle.pls"),
            new StreamItem("Rock 40 (Rock & Roll)", "http://www.181.fm/winamp.pls?station=181-rock40&file=181-rock40.pls"),
            new StreamItem("The Point", "http://www.181.fm/winamp.pls?station=181-thepoint&file=181-thepoint.pls"),
            new StreamItem("80's Hairband", "http://www.181.fm/winamp.pls?station=181-hairband&file=181-hairband.pls"),
            new StreamItem("Kickin' Country", "http://www.181.fm/winamp.pls?station=181-kickincountry&file=181-kickincountry.pls"),
            new StreamItem("Real Country", "http://www.181.fm/winamp.pls?station=181-realcountry&file=181-realcountry.pls"),
            new StreamItem("90's Country", "http://www.181.fm/winamp.pls?station=181-90scountry&file=181-90scountry.pls"),
            new StreamItem("US 181", "http://www.181.fm/winamp.pls?station=181-us181&file=181-us181.pls"),
            new StreamItem("80's Country", "http://www.181.fm/winamp.pls?station=181-80scountry&file=181-80scountry.pls"),
            new StreamItem("Highway 181", "http://www.181.fm/winamp.pls?station=181-highway&file=181-highway.pls"),
            new StreamItem("Front Porch (Bluegrass)", "http://www.181.fm/winamp.pls?station=181-frontporch&file=181-frontporch.pls"),
            new StreamItem("The Beat (HipHop/R&B)", "http://www.181.fm/winamp.pls?station=181-beat&file=181-beat.pls"),
            new StreamItem("Old School HipHop/RnB", "http://www.181.fm/winamp.pls?station=181-oldschool&file=181-oldschool.pls"),
            new StreamItem("True R&B", "http://www.181.fm/winamp.pls?station=181-rnb&file=181-rnb.pls"),
            new StreamItem("The Box (Urban)", "http://www.181.fm/winamp.pls?station=181-thebox&file=181-thebox.pls"),
            new StreamItem("Halloween", "http://www.181.fm/winamp.pls?station=181-halloween&file=181-halloween.pls"),
            new StreamItem("Jammin 181", "http://www.181.fm/winamp.pls?station=181-jammin&file=181-jammin.pls"),
            new StreamItem("Soul", "http://www.181.fm/winamp.pls?station=181-soul&file=181-soul.pls"),
            new StreamItem("Energy 98", "http://www.181.fm/winamp.pls?station=181-energy98&file=181-energy98.pls"),
            new StreamItem("Techno Club", "http://www.181.fm/winamp.pls?station=181-technoclub&file=181-technoclub.pls"),
            new StreamItem("Energy 93 (Euro EDM)", "http://www.181.fm/winamp.pls?station=181-energy93&file=181-energy93.pls"),
            new StreamItem("Studio 181", "http://www.181.fm/winamp.pls?station=181-ball&file=181-ball.pls"),
            new StreamItem("90's Dance", "http://www.181.fm/winamp.pls?station=181-90sdance&file=181-90sdance.pls"),
            new StreamItem("Chilled Out", "http://www.181.fm/winamp.pls?station=181-chilled&file=181-chilled.pls"),
            new StreamItem("The Vibe of Vegas", "http://www.181.fm/winamp.pls?station=181-vibe&file=181-vibe.pls"),
            new StreamItem("The Breeze", "http://www.181.fm/winamp.pls?station=181-breeze&file=181-breeze.pls"),
            new StreamItem("Classical Guitar", "http://www.181.fm/winamp.pls?station=181-classicalguitar&file=181-classicalguitar.pls"),
            new StreamItem("Classical Jazz", "http://www.181.fm/winamp.pls?station=181-classicaljazz&file=181-classicaljazz.pls"),
            new StreamItem("Vocal Jazz", "http://www.181.fm/winamp.pls?station=181-vocals&file=181-vocals.pls"),
            new StreamItem("BeBop Jazz", "http://www.181.fm/winamp.pls?station=181-bebop&file=181-bebop.pls"),
            new StreamItem("Sensual World", "http://www.181.fm/winamp.pls?station=181-sensual&file=181-sensual.pls"),
            new StreamItem("Fusion Jazz", "http://www.181.fm/winamp.pls?station=181-fusionjazz&file=181-fusionjazz.pls"),
            new StreamItem("Trance Jazz", "http://www.181.fm/winamp.pls?station=181-trancejazz&file=181-trancejazz.pls"),
            new StreamItem("True Blues", "http://www.181.fm/winamp.pls?station=181-blues&file=181-blues.pls"),
            new StreamItem("Classical Music", "http://www.181.fm/winamp.pls?station=181-classical&file=181-classical.pls"),
            new StreamItem("Acid Jazz", "http://www.181.fm/winamp.pls?station=181-acidjazz&file=181-acidjazz.pls"),
            new StreamItem("Reggae Roots", "http://www.181.fm/winamp.pls?station=181-reggae&file=181-reggae.pls"),
            new StreamItem("Salsa", "http://www.181.fm/winamp.pls?station=181-salsa&file=181-salsa.pls"),
            new StreamItem("Christmas Kountry", "http://www.181.fm/winamp.pls?station=181-xkkountry&file=181-xkkountry.pls"),
            new StreamItem("Christmas Classic", "http://www.181.fm/winamp.pls?station=181-xtraditional&file=181-xtraditional.pls"),
            new StreamItem("Christmas Oldies", "http://www.181.fm/winamp.pls?station=181-xoldies&file=181-xoldies.plsv"),
            new StreamItem("Christmas Country", "http://www.181.fm/winamp.pls?station=181-xcountry&file=181-xcountry.pls"),
            new StreamItem("Christmas Power", "http://www.181.fm/winamp.pls?station=181-xpower&file=181-xpower.pls"),
            new StreamItem("Christmas Highway", "http://www.181.fm/winamp.pls?station=181-xhighway&file=181-xhighway.pls"),
            new StreamItem("Christmas Soundtracks", "http://www.181.fm/winamp.pls?station=181-xsoundtrax&file=181-xsoundtrax.pls"),
            new StreamItem("Christmas R&B", "http://www.181.fm/winamp.pls?station=181-xtrue&file=181-xtrue.pls"),
            new StreamItem("Christmas Rock", "http://www.181.fm/winamp.pls?station=181-xrock&file=181-xrock.pls"),
            new StreamItem("Christmas Mix", "http://www.181.fm/winamp.pls?station=181-xmix&file=181-xmix.pls"),
            new StreamItem("Christmas Fun", "http://www.181.fm/winamp.pls?station=181-xfun&file=181-xfun.pls"),
            new StreamItem("Christmas Kids", "http://www.181.fm/winamp.pls?station=181-xkids&file=181-xkids.pls"),
            new StreamItem("Christmas Blender", "http://www.181.fm/winamp.pls?station=181-xblender&file=181-xblender.pls"),
            new StreamItem("Christmas Standards", "http://www.181.fm/winamp.pls?station=181-xstandards&file=181-xstandards.pls"),
            new StreamItem("Christmas Spirit", "http://www.181.fm/winamp.pls?station=181-xspirit&file=181-xspirit.pls"),
            new StreamItem("Christmas Smooth Jazz", "http://www.181.fm/winamp.pls?station=181-xsmooth&file=181-xsmooth.pls"),
            new StreamItem("Christmas Gospel", "http://www.181.fm/winamp.pls?station=181-xgospel&file=181-xgospel.pls"),
            new StreamItem("Christmas Swing", "http://www.181.fm/winamp.pls?station=181-xswing&file=181-xswing.pls"),
        };
    }
}
