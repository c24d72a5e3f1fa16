// The app object that the activity's menu calls: each function shows its own section and hides
// the others.
var app = {
	show: function (id) {
		var sections = ['home', 'setip', 'about'];
		for (var i = 0; i < sections.length; i++) {
			document.getElementById(sections[i]).style.display = sections[i] == id ? '' : 'none';
		}
	},
	start: function () {
		app.show('home');
	},
	// The server address is kept in localStorage.
	setip: function () {
		document.getElementById('ip').value = localStorage.getItem('ip') || '';
		app.show('setip');
	},
	saveip: function () {
		localStorage.setItem('ip', document.getElementById('ip').value);
		app.start();
	},
	about: function () {
		app.show('about');
	}
};

// Home shows again once the bundled database is in place.
document.addEventListener('deviceready', function () {
	copyDatabase.copyDatabase('app.start');
}, false);
