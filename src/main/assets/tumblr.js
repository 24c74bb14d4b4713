(function ($) {
	if (window.videoHook) return;
	window.videoHook = true;
	document.addEventListener('play', function (e) {
		var video = $(e.target).closest('video');
		if (video.length) Android.startDownload(video.prop('currentSrc') || video.prop('src'), video.prop('poster') || '', 3);
	}, true);
})(jQuery);
